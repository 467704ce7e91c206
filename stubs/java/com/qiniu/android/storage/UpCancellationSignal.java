// Stand-in for the Qiniu Android SDK's UpCancellationSignal, written for this project.
package com.qiniu.android.storage;

public interface UpCancellationSignal {
    /**
     * Asked between chunks; true stops the upload with ResponseInfo.Cancelled.
     */
    boolean isCancelled();
}
