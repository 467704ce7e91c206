package io.dcloud;

import android.content.Context;
import android.util.Log;

/**
 * Plain stand-in of the DCloud host's statistics (the statistics service can't be had): it logs
 * the event.
 */
public class StatsReporter {

    public static void report(Context context, String appId, String event, String extra) {
        Log.d("StatsReporter", event + " " + appId + " " + extra);
    }
}
