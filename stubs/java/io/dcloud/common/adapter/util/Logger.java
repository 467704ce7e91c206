package io.dcloud.common.adapter.util;

import android.util.Log;

/**
 * Plain stand-in of the DCloud host's logger.
 */
public class Logger {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
