// Stand-in for the Qiniu Android SDK's UpCompletionHandler, written for this project.
package com.qiniu.android.storage;

import com.qiniu.android.http.ResponseInfo;

import org.json.JSONObject;

public interface UpCompletionHandler {
    /**
     * @param response the app service's answer to the upload callback, or null when there is none
     */
    void complete(String key, ResponseInfo info, JSONObject response);
}
