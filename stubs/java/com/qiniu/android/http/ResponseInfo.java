// Stand-in for the Qiniu Android SDK's com.qiniu.android.http.ResponseInfo, written for this
// project. See storage/UploadManager.
package com.qiniu.android.http;

/**
 * Outcome of one upload. Status codes below 0 are local failures, as in the SDK.
 */
public final class ResponseInfo {
    public static final int NetworkError = -1;
    public static final int Cancelled = -2;
    public static final int InvalidFile = -3;
    public static final int InvalidToken = -5;
    /** The app service's callback did not answer with 200 and JSON. */
    public static final int CallbackFailed = 579;

    public final int statusCode;
    /** null on success. */
    public final String error;

    public ResponseInfo(int statusCode, String error) {
        this.statusCode = statusCode;
        this.error = error;
    }

    public boolean isOK() {
        return statusCode == 200 && error == null;
    }

    @Override
    public String toString() {
        return "ResponseInfo{statusCode=" + statusCode + ", error='" + error + "'}";
    }
}
