// Stand-in for the Qiniu Android SDK's UpProgressHandler, written for this project.
package com.qiniu.android.storage;

public interface UpProgressHandler {
    /**
     * @param percent 0.0 to 1.0
     */
    void progress(String key, double percent);
}
