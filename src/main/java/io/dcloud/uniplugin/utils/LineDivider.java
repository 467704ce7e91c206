/*
 * RecyclerView decoration that reserves width pixels below each item and draws a horizontal line
 * of that thickness in the gap, running from left to the parent's inner right edge. An optional
 * OnDrawLineFilter, given each adapter position, can suppress individual lines.
 */
package io.dcloud.uniplugin.utils;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class LineDivider extends RecyclerView.ItemDecoration {
    private Paint paint;
    private int left = 0;
    private int width;
    private OnDrawLineFilter filter;

    public LineDivider(int left, int color, int width) {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(width);
        this.left = left;
        this.width = width;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, RecyclerView parent, @NonNull RecyclerView.State state) {
        // Every item, including the last, gets the bottom gap, so space is reserved even where
        // drawVertical skips the line.
        outRect.set(0, 0, 0, this.width);
    }

    @Override
    public void onDrawOver(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        drawVertical(c, parent);
    }

    public void drawVertical(Canvas c, RecyclerView parent) {
        final int right = parent.getWidth() - parent.getPaddingRight();
        final int childCount = parent.getChildCount();
        // Only attached children are visited, so the skipped child is the last one on screen, not
        // necessarily the adapter's last item.
        for (int i = 0; i < childCount; i++) {
            // 最后一项下方不画线
            if (i + 1 < childCount && (filter == null || filter.onDrawInPosition(parent.getChildAdapterPosition(parent.getChildAt(i))))) {
                final View child = parent.getChildAt(i);
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                final int top = child.getBottom();
                // The stroke is centred in the gap: with width 4 and child bottom 100, the line is
                // drawn at y 102 and covers 100 to 104.
                c.drawLine(this.left, top + width / 2, right, top + width / 2, paint);
            }
        }
    }

    public void setOnDrawLineFilter(OnDrawLineFilter filter) {
        this.filter = filter;
    }

    public interface OnDrawLineFilter {
        boolean onDrawInPosition(int position);
    }
}
