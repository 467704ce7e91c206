/*
 * Read-only holder of the token string; null if the response does not carry upToken.
 */
package io.dcloud.uniplugin.entity;

/**
 * The upload token handed to the Qiniu UploadManager.
 */
public class QiNiuTokenResult {

    private String upToken;

    public String getUpToken() {
        return upToken;
    }

    @Override
    public String toString() {
        return "QiNiuTokenResult{" +
                "upToken='" + upToken + '\'' +
                '}';
    }
}
