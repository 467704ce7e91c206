/*
 * An item decoration that leaves a gap of width pixels below every item and draws a horizontal
 * line of the same thickness inside it. The line runs from the left inset to the parent's inner
 * right edge. It is skipped for the last visible child and for any position the optional filter
 * rejects.
 */
package io.dcloud.uniplugin.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class LineDivider extends RecyclerView.ItemDecoration {
    private Paint paint;
    private int left;
    private int width;

    public LineDivider(int left, int color, int width) {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(width);
        this.left = left;
        this.width = width;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Every item, including the last, gets the bottom gap, even where no line is drawn.
        outRect.set(0, 0, 0, width);
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        drawVertical(c, parent);

    }

    public void drawVertical(Canvas canvas, RecyclerView parent) {
        int right = parent.getWidth() - parent.getPaddingRight();
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            // This skips the last child on screen, not the last adapter item, so a line can still
            // appear under a partly visible row at the bottom.
            if (i + 1 < childCount) {
                // The filter gets the child's adapter position.
                if (onDrawLineFilter == null || onDrawLineFilter.onDrawInPosition(parent.getChildAdapterPosition(parent.getChildAt(i)))) {
                    View child = parent.getChildAt(i);
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    int top = child.getBottom();
                    // The line is centred in the gap: with width 3 and a child bottom of 100, y =
                    // 100 + 3/2 = 101 by integer division. Because the stroke width equals width,
                    // the line fills the gap.
                    canvas.drawLine(this.left, top + width / 2, right, top + width / 2, paint);
                }
            }
        }
    }

    private OnDrawLineFilter onDrawLineFilter;

    public void setOnDrawLineFilter(OnDrawLineFilter onDrawLineFilter) {
        this.onDrawLineFilter = onDrawLineFilter;
    }

    public interface OnDrawLineFilter {
        boolean onDrawInPosition(int position);
    }
}
