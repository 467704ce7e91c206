/*
 * OKHttpManager hands this to ProgressRequestBody to follow upload bodies.
 */
package io.dcloud.uniplugin.utils;

public interface ProgressRequestListener {
    void onRequestProgress(long bytesWritten, long contentLength, boolean done);
}
