/*
 * Checks that a released TouchHandler stops forwarding touches. Its listener records every action
 * it is handed, release() is called first, and a single ACTION_DOWN fed afterwards must leave the
 * record empty.
 */
package com.nortetec.play;

import static org.junit.Assert.assertEquals;

import android.graphics.Point;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TouchHandlerTest {

    @Test
    public void touchAfterReleaseIsNotDelivered() {
        List<Integer> actions = new ArrayList<>();
        TouchHandler handler = new TouchHandler(null, new byte[0],
                (action, count, x, y, pressure, event) -> actions.add(action),
                new GLSurfaceView(RuntimeEnvironment.getApplication()));
        // Release comes before the touch on purpose; with these two steps swapped the test would
        // check delivery rather than the cut-off.
        handler.release();
        long now = SystemClock.uptimeMillis();
        handler.handleTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 20, 0),
                new Point(720, 1280), true);
        assertEquals(0, actions.size());
    }
}
