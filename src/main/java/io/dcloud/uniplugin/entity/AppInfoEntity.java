/*
 * Pairs an AppUtils.AppInfo with a numeric size and a preformatted size string, all set once in
 * the constructor.
 */
package io.dcloud.uniplugin.entity;

import com.blankj.utilcode.util.AppUtils;

public class AppInfoEntity {


    public AppUtils.AppInfo appInfo;
    public long appSize;
    public String appSizeFormat;

    public AppInfoEntity(AppUtils.AppInfo appInfo, long appSize, String appSizeFormat) {
        this.appInfo = appInfo;
        this.appSize = appSize;
        this.appSizeFormat = appSizeFormat;
    }
}
