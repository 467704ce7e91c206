package io.dcloud.common.adapter.util;

import android.content.Context;

/**
 * Plain stand-in of the DCloud host's device paths: the root folder of the host's files.
 */
public class DeviceInfo {
    public static String sBaseFsRootPath;

    public static void initPath(Context context) {
        sBaseFsRootPath = context.getFilesDir().getAbsolutePath() + "/";
    }
}
