/*
 * Receives whole-number progress; the shown callers deliver it on the main thread.
 */
package io.dcloud.uniplugin.utils;

public interface OnProgressListener {
    void onProgress(int progress);
}
