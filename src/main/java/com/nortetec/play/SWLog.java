/*
 * Sends log lines to a native writer at priorities 4 and 5, the values of android.util.Log INFO
 * and WARN.
 */
package com.nortetec.play;

import android.text.TextUtils;
import android.util.Log;

public final class SWLog {
    /**
     * Null exceptions are skipped and failures from the native call are swallowed; the stack trace
     * is appended to the message with no separator.
     */
    public static void logException(Exception exception, String message) {
        if (exception == null) {
            return;
        }
        try {
            native_write(4, "MCI", message + Log.getStackTraceString(exception));
        } catch (Exception ignored) {

        }
    }

    public static void logMessage(String message) {
        if (TextUtils.isEmpty(message)) {
            return;
        }
        native_write(4, "MCI", message);
    }

    public static void logDebug(String tag, String message) {

    }

    public static void logInfo(String tag, String message) {
        native_write(4, tag, message);
    }

    public static void logWarning(String tag, String message) {
        native_write(5, tag, message);
    }

    private static native void native_write(int priority, String tag, String message);
}
