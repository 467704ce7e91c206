/*
 * Passed to PlayManager.init, which calls it with the load result and a message.
 */
package com.nortetec.play;

/**
 * Result of loading the native library: 0 on success, 10005 when the library cannot be loaded.
 */
public interface PlayInitListener {
    void initCallBack(int resultCode, String msg);
}
