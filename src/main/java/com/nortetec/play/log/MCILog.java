/*
 * Writes debug and error lines to logcat under one tag, prefixed with the module number; for
 * example, d(3, "ready") logs "[3] ready".
 */
package com.nortetec.play.log;

import android.util.Log;

/**
 * Module-numbered logcat output. It does not go through the native log, so it also works before
 * the library is loaded.
 */
public final class MCILog {
    private static final String TAG = "MCILog";

    public static void d(int module, String msg) {
        Log.d(TAG, "[" + module + "] " + msg);
    }

    public static void e(int module, String msg) {
        Log.e(TAG, "[" + module + "] " + msg);
    }
}
