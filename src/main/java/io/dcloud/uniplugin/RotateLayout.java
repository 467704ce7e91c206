/*
 * A FrameLayout that can turn itself to a given angle in degrees.
 */
package io.dcloud.uniplugin;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class RotateLayout extends FrameLayout {

    public RotateLayout(Context context) {
        super(context);
    }

    public RotateLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RotateLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void rotate(final int orientation) {
        if (getRotation() == orientation) {
            return;
        }
        // Skips when already at that angle; otherwise the rotation is posted to run 100 ms later
        // instead of being applied at once.
        postDelayed(() -> setRotation(orientation), 100);
    }
}
