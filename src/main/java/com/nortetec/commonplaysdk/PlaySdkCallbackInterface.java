/*
 * Implemented by the app to receive one session's events. PlayMCISdkManager calls only
 * onConnected, onDisconnected, onPlayInfo, onScreenRotation, onVideoSizeChanged and
 * onRenderedFirstFrame; it never calls the other methods.
 */
package com.nortetec.commonplaysdk;

/**
 * Events of one session of PlayMCISdkManager, delivered on the main thread.
 */
public interface PlaySdkCallbackInterface {
    void onConnected();

    void onReconnecting(int howTime);

    /**
     * The session ended or failed, with the SDK's error code (e.g. 20003: bad connect parameters).
     */
    void onDisconnected(int errCode);

    void onTransparentMsg(int mode, int result, int type, String data, String bindSrv);

    void onControlVideo(int code, int value);

    void onScreenRotation(int rotation);

    void onSensorInput(int inputType, int state);

    /**
     * Stream statistics as JSON: downRate (kbit/s), videoFps, delayTime (ms).
     */
    void onPlayInfo(String info);

    void onVideoSizeChanged(int width, int height);

    void onGameScreenshots(String name, byte[] bytes);

    /**
     * Carries the last size from onVideoSizeChanged, or 0 x 0 when no size came first.
     */
    void onRenderedFirstFrame(int width, int height);
}
