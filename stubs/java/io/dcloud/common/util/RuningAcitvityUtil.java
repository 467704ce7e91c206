package io.dcloud.common.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

/**
 * Stand-in of the DCloud uni-app host (not served): names the running process.
 */
public class RuningAcitvityUtil {

    public static String getAppName(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null && manager.getRunningAppProcesses() != null) {
            for (ActivityManager.RunningAppProcessInfo info : manager.getRunningAppProcesses()) {
                if (info.pid == Process.myPid()) {
                    return info.processName;
                }
            }
        }
        return context.getPackageName();
    }
}
