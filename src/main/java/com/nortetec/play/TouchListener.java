/*
 * Receives each forwarded touch: action, pointer count, mapped coordinates and pressures.
 */
package com.nortetec.play;

import android.view.MotionEvent;

public interface TouchListener {
    void OnTouchEvent(int action, int touchNum, int[] x, int[] y, float[] pressure, MotionEvent event);
}
