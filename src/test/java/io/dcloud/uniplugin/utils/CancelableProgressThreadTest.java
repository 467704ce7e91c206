/*
 * Checks that progress the CancelableProgressThread has already posted to the main looper is never
 * delivered once cancel runs before that looper does.
 */
package io.dcloud.uniplugin.utils;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CancelableProgressThreadTest {
    @Test
    public void progressPostedBeforeCancelIsDropped() throws Exception {
        List<Integer> progress = new ArrayList<>();
        CancelableProgressThread thread = new CancelableProgressThread(progress::add);
        thread.start();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 5000;
        // Waits up to five seconds for the thread to queue something on the paused main looper.
        while (main.isIdle() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        thread.cancel();
        // Runs the queued work only after cancel.
        main.idle();
        assertTrue(progress.isEmpty());
    }
}
