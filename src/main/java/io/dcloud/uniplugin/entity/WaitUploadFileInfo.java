/*
 * Immutable pair fixed at construction: both fields are final and have no setters, so changing a
 * queued entry means building a new one.
 */
package io.dcloud.uniplugin.entity;

/**
 * A file queued for upload: its local path and the name shown for it.
 */
public class WaitUploadFileInfo {

    private final String localPath;
    private final String appName;

    public WaitUploadFileInfo(String localPath, String appName) {
        this.localPath = localPath;
        this.appName = appName;
    }

    public String getLocalPath() {
        return localPath;
    }

    public String getAppName() {
        return appName;
    }

    @Override
    public String toString() {
        return "WaitUploadFileInfo{" +
                "localPath='" + localPath + '\'' +
                ", appName='" + appName + '\'' +
                '}';
    }
}
