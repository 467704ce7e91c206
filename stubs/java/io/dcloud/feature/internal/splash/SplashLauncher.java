package io.dcloud.feature.internal.splash;

import android.os.SystemClock;
import android.util.Log;

/**
 * Plain stand-in of the DCloud host's start-up marks: logs when a stage is reached.
 */
public class SplashLauncher {

    public static void mark(String stage) {
        Log.d("SplashLauncher", stage + " at " + SystemClock.uptimeMillis());
    }
}
