/*
 * Java face of one native cloud-phone session, addressed by the handle in ref. Every call that
 * reaches native code takes the inherited lock and checks ref first. Once release() zeroes ref
 * under that lock, no native call receives a freed handle: methods with results return -2 and the
 * rest do nothing. popVideoFrame, popAudioFrame and popPicture wait for frames in native code
 * without taking the lock. start() keeps the lock through nativeStart, while the connection
 * callbacks arrive, and the private on methods forward those callbacks to whichever listeners are
 * set.
 */
package com.nortetec.play;

import android.view.MotionEvent;

import com.nortetec.play.net.ErrorState;

import java.nio.charset.StandardCharsets;

/**
 * The session with one cloud phone, run by the native library (libmci). Input and settings go to
 * the native session; send methods return its result, or -2 once the session is released. The
 * native session calls back onConnected, onVideoSize, onScreenRotation and onInfo on the thread
 * that calls start(), and onError on a thread of its own; they go on to the SWPlayListener, the
 * player listening for the video stream and the rotation listener.
 */
public class SWDataSource extends StreamPlayer implements TouchListener {
    private static final String TAG = "SWDataSource-j";

    // Stream kinds for nativeSendAVData and nativePopFrame; a picture is a decoded RGBA frame.
    private static final int AV_VIDEO = 1;
    private static final int AV_AUDIO = 2;
    private static final int AV_PICTURE = 3;

    // Requests the phone handles itself.
    private static final int REQUEST_HOME = 1;
    private static final int REQUEST_BACK = 2;
    private static final int REQUEST_MENU = 3;

    // Statistics counted by the native session.
    private static final int STAT_RENDERED_FRAME = 1;
    private static final int STAT_DECODE_TIME = 2;

    /**
     * May be null; each callback that uses it checks first.
     */
    private final SWPlayListener listener;
    /**
     * Volatile because it is set on the player's side and read on the native callback thread.
     */
    private volatile SWViewDisplay.OnScreenRotationListener rotationListener;
    /**
     * Handle of the native session; 0 once released.
     */
    private volatile long ref;

    public SWDataSource(int playerId, SWPlayListener listener) {
        this.listener = listener;
        setId(playerId);
        // The handle lives until release(); if nativeCreate returns 0, every call behaves as
        // though the session were already released.
        ref = nativeCreate(playerId);
    }

    /**
     * @param width  the width the caller gave PlayManager.setParams, passed on to the phone
     * @param height the height the caller gave PlayManager.setParams
     */
    public void setPlayParams(SWPlayInfo info, String sessionKey, int width, int height) {
        // Recorded for error reporting before the lock is taken, even after release.
        ErrorState.setSessionInfo(info.padCode, info.sessionId, info.controlIp, info.controlPort, info.userId, 0);
        // Drops the parameters once ref is 0, without reporting anything.
        synchronized (lock) {
            if (ref != 0) {
                nativeSetPlayParams(ref, info.padCode, info.sessionId, info.controlIp, info.controlPort,
                        info.width, info.height, info.bitrate, info.maxFps, sessionKey, width, height);
            }
        }
        // Sent after the lock is released; setVideoLevels takes the lock itself, so the level
        // table follows the play parameters.
        setVideoLevels(info.videoLevels);
    }

    void setOnScreenRotationListener(SWViewDisplay.OnScreenRotationListener listener) {
        rotationListener = listener;
    }

    public void setBusinessType(int type) {
        setOption("businessType", type);
    }

    public void setAutoControlVideoQuality(int quality) {
        setOption("autoControlVideoQuality", quality);
    }

    /**
     * Options set after release are dropped without a result.
     */
    private void setOption(String name, long value) {
        synchronized (lock) {
            if (ref != 0) {
                nativeSetOption(ref, name, value);
            }
        }
    }

    @Override
    public int setVideoLevel(int level) {
        // Zero size, quality, bitrate and fps keep the phone's values for that level.
        return setVideoLevel(level, 0, 0, 0, 0, 0);
    }

    /**
     * PlayManager passes a VideoLevel's fields in this order.
     */
    @Override
    public int setVideoLevel(int resolutionLevel, int width, int height, int videoQuality, int bitrate, int maxFps) {
        synchronized (lock) {
            // -2 once released, otherwise whatever the native session returns.
            return ref == 0 ? -2 : nativeSetVideoLevel(ref, resolutionLevel, width, height, videoQuality, bitrate, maxFps);
        }
    }

    /**
     * Sends the level table; empty slots are left out.
     */
    @Override
    public int setVideoLevels(SWPlayInfo.VideoLevel[] videoLevels) {
        // Two passes: the first counts the non-null slots to size the flat table exactly. For
        // example, {A, null, B} gives count 2 and a 12-int table, with A at 0 to 5 and B at 6 to
        // 11.
        int count = 0;
        for (SWPlayInfo.VideoLevel level : videoLevels) {
            if (level != null) {
                count++;
            }
        }
        // Six ints per level, in the same order as nativeSetVideoLevel's arguments.
        int[] table = new int[count * 6];
        int i = 0;
        for (SWPlayInfo.VideoLevel level : videoLevels) {
            if (level != null) {
                table[i++] = level.resolutionLevel;
                table[i++] = level.width;
                table[i++] = level.height;
                table[i++] = level.videoQuality;
                table[i++] = level.bitrate;
                table[i++] = level.maxfps;
            }
        }
        // Only the native call runs under the lock; the table is built before the lock is taken.
        synchronized (lock) {
            return ref == 0 ? -2 : nativeSetVideoLevels(ref, table);
        }
    }

    @Override
    public int getVideoLevel() {
        synchronized (lock) {
            return ref == 0 ? -2 : nativeGetVideoLevel(ref);
        }
    }

    /**
     * 0 asks the phone to stop streaming (pause), 3 to stream again (resume).
     */
    @Override
    public int aAVTransReq(int request) {
        synchronized (lock) {
            return ref == 0 ? -2 : nativeAVTransReq(ref, request);
        }
    }

    @Override
    public int sendVideo(int frameType, byte[] data) {
        synchronized (lock) {
            return ref == 0 ? -2 : nativeSendAVData(ref, AV_VIDEO, frameType, data);
        }
    }

    @Override
    public int sendAudio(int frameType, byte[] data) {
        synchronized (lock) {
            return ref == 0 ? -2 : nativeSendAVData(ref, AV_AUDIO, frameType, data);
        }
    }

    /**
     * Puts the bytes on the phone's clipboard.
     */
    @Override
    public int copyToRemote(byte[] data) {
        synchronized (lock) {
            return ref == 0 ? -2 : nativeCopyToRemote(ref, data);
        }
    }

    @Override
    public int requestHome() {
        return sendRequest(REQUEST_HOME);
    }

    @Override
    public int requestBack() {
        return sendRequest(REQUEST_BACK);
    }

    @Override
    public int requestMenu() {
        return sendRequest(REQUEST_MENU);
    }

    /**
     * Home, back and menu share one native call, told apart by the request constant.
     */
    private int sendRequest(int request) {
        synchronized (lock) {
            return ref == 0 ? -2 : nativeSendRequest(ref, request);
        }
    }

    /**
     * @param action 1 down, 2 up, 3 press and release, as PlayManager.sendKeyEvent maps them
     */
    @Override
    public int sendKeyEvent(int action, int keyCode) {
        synchronized (lock) {
            return ref == 0 ? -2 : nativeSendKey(ref, action, keyCode);
        }
    }

    /**
     * Types the text (UTF-8) into the phone's focused input.
     */
    @Override
    public int sendInputString(byte[] text) {
        synchronized (lock) {
            return ref == 0 ? -2 : nativeSendInputString(ref, text);
        }
    }

    @Override
    public int sendInputAccelerometer(float x, float y, float z) {
        return sendSensor(PlayManager.SENSOR_TYPE_ACCELEROMETER, x, y, z);
    }

    @Override
    public int sendInputGyro(float x, float y, float z) {
        return sendSensor(PlayManager.SENSOR_TYPE_GYRO, x, y, z);
    }

    @Override
    public int sendInputGravity(float x, float y, float z) {
        return sendSensor(PlayManager.SENSOR_TYPE_GRAVITY, x, y, z);
    }

    @Override
    public int sendInputMagnetometer(float x, float y, float z) {
        return sendSensor(PlayManager.SENSOR_TYPE_MAGNETOMETER, x, y, z);
    }

    @Override
    public int sendInputAltimeter(float normalPressure, float relativeAltitude) {
        return sendSensor(PlayManager.SENSOR_TYPE_ALTIMETER, normalPressure, relativeAltitude, 0);
    }

    /**
     * Every sensor type goes through one native call; the altimeter's two values use x and y, and
     * z is 0.
     */
    private int sendSensor(int type, float x, float y, float z) {
        synchronized (lock) {
            return ref == 0 ? -2 : nativeSendSensor(ref, type, x, y, z);
        }
    }

    /**
     * Parameters in the order PlayManager.sendLocationData passes them.
     */
    @Override
    public int sendInputLocation(float longitude, float latitude, float altitude, float floor,
                                 float hAccuracy, float vAccuracy, float speed, float course, String timestamp) {
        synchronized (lock) {
            return ref == 0 ? -2 : nativeSendLocation(ref, longitude, latitude, altitude, floor,
                    hAccuracy, vAccuracy, speed, course, timestamp);
        }
    }

    /**
     * Parameters as TouchHandler and PlayManager.sendJoystickInput pass them: the pad index, the
     * action (1 press, 2 release), the button or mouse code, two unused slots, then x, y, z, rz
     * (a cursor position in x and y for mouse code 24).
     */
    @Override
    public int sendInputGameController(int index, int action, int buttons, int reserved1, int reserved2,
                                       int x, int y, int z, int rz) {
        synchronized (lock) {
            return ref == 0 ? -2 : nativeSendGameController(ref, index, action, buttons, reserved1, reserved2, x, y, z, rz);
        }
    }

    @Override
    public int sendTransparentMsgReq(int cmd, byte[] content, String extra) {
        synchronized (lock) {
            return ref == 0 ? -2 : nativeSendTransparentMsg(ref, cmd, content, extra);
        }
    }

    @Override
    public int sendTransparentMsgReq(int cmd, String content, String extra) {
        // Null content stays null; otherwise the string is sent as UTF-8, so "ab" becomes 2 bytes.
        return sendTransparentMsgReq(cmd, content == null ? null : content.getBytes(StandardCharsets.UTF_8), extra);
    }

    @Override
    public void setExtraData(int key, String value) {
        synchronized (lock) {
            if (ref != 0) {
                nativeSetExtraData(ref, key, value);
            }
        }
    }

    /**
     * How long the phone streams without user input, and the time counted as activity.
     */
    @Override
    protected void setNoOpsTimeOut(long ms, long activeTime) {
        // Two separate options; after release both are dropped.
        setOption("noOpsTimeout", ms);
        setOption("noOpsActiveTime", activeTime);
    }

    /**
     * true restarts the phone's no-input timer (resume), false holds it (pause).
     */
    @Override
    protected void resetTime(boolean isReset) {
        // The flag is passed as 1 or 0 through the generic option call.
        setOption("resetTime", isReset ? 1 : 0);
    }

    @Override
    protected long getRef() {
        return ref;
    }

    /**
     * The session itself takes touches; SWPlayerBaseImpl hands it to the display as the key event
     * handler.
     */
    @Override
    protected TouchListener getKeyEventHandler() {
        return this;
    }

    @Override
    public void OnTouchEvent(int action, int touchNum, int[] x, int[] y, float[] pressure, MotionEvent event) {
        // Touches after release are dropped; the MotionEvent itself is not passed to native code.
        synchronized (lock) {
            if (ref != 0) {
                nativeSendTouch(ref, action, touchNum, x, y, pressure);
            }
        }
    }

    /**
     * Waits up to timeoutMs for the next encoded video frame; returns its length, or 0 for none.
     * Not locked, so the player must stop its reading thread before release().
     */
    @Override
    protected int popVideoFrame(DecoderInputBuffer buffer, int timeoutMs) {
        return popFrame(AV_VIDEO, buffer, timeoutMs);
    }

    @Override
    protected int popAudioFrame(DecoderInputBuffer buffer, int timeoutMs) {
        return popFrame(AV_AUDIO, buffer, timeoutMs);
    }

    /**
     * Like popVideoFrame, for the decoded pictures of soft decode.
     */
    int popPicture(DecoderInputBuffer buffer, int timeoutMs) {
        return popFrame(AV_PICTURE, buffer, timeoutMs);
    }

    private int popFrame(int avType, DecoderInputBuffer buffer, int timeoutMs) {
        // ref is read once, so the check and the native call use the same handle, and without the
        // lock, so a wait of up to timeoutMs never blocks sends or release().
        long session = ref;
        byte[] frame = session == 0 ? null : nativePopFrame(session, avType, timeoutMs);
        if (frame == null) {
            return 0;
        }
        // The buffer takes the array returned by the session; an empty frame also returns 0, the
        // same as no frame.
        buffer.setData(frame);
        return frame.length;
    }

    @Override
    protected void collectVideoRenderer() {
        // Counts one rendered frame for each call.
        collect(STAT_RENDERED_FRAME, 1);
    }

    /**
     * VideoRenderer passes the milliseconds from queueing to output of a frame.
     */
    @Override
    protected void collectDecodeTime(int decodeTimeMs) {
        collect(STAT_DECODE_TIME, decodeTimeMs);
    }

    private void collect(int stat, int value) {
        synchronized (lock) {
            if (ref != 0) {
                nativeCollect(ref, stat, value);
            }
        }
    }

    /**
     * Connects to the phone. The native callbacks arrive before this returns.
     */
    @Override
    protected int start() {
        // The lock is held for the whole connect, so sends from other threads wait until
        // nativeStart returns. started stays true only when nativeStart returns 0.
        synchronized (lock) {
            if (ref == 0) {
                return -2;
            }
            started = true;
            int ret = nativeStart(ref);
            if (ret != 0) {
                started = false;
                SWLog.logInfo(TAG, "id:" + mId + ", start failed: " + ret);
            }
            return ret;
        }
    }

    @Override
    protected void stop() {
        synchronized (lock) {
            // After release, stop makes no native call but still clears started.
            if (ref != 0) {
                nativeStop(ref);
            }
            started = false;
        }
    }

    @Override
    protected void release() {
        synchronized (lock) {
            if (ref != 0) {
                // ref is zeroed in the same locked block as nativeRelease, so every later call
                // returns -2 or does nothing, and a second release() is a no-op.
                nativeRelease(ref);
                ref = 0;
            }
            started = false;
        }
    }

    // Callbacks from the native session.

    private void onConnected() {
        // These private methods have no Java caller; the native session calls them, and a null
        // listener simply gets nothing.
        if (listener != null) {
            listener.onConnected();
        }
    }

    private void onVideoSize(int width, int height) {
        // SWPlayerBaseImpl sets this listener when it adopts the source and clears it before
        // releasing the source, so sizes that arrive afterwards are dropped.
        if (mOnVideoStreamChangedListener != null) {
            mOnVideoStreamChangedListener.onVideoStreamResolution(this, width, height);
        }
    }

    /**
     * The phone's orientation: 1 landscape, 0 portrait.
     */
    private void onScreenRotation(int orientation) {
        // The volatile field is copied once, so a concurrent change between the check and the call
        // cannot cause a null call.
        SWViewDisplay.OnScreenRotationListener l = rotationListener;
        if (l != null) {
            l.onScreenRotation(orientation);
        }
    }

    /**
     * The session failed or the phone ended it, e.g. 196614 after a stretch with no input.
     */
    private void onError(int code) {
        // This runs on the native session's own thread, so the listener must switch threads
        // itself; PlayMCISdkManager does this by posting to the main looper.
        if (listener != null) {
            listener.onError(code);
        }
    }

    /**
     * Stream statistics as JSON: downRate (kbit/s), videoFps and delayTime (ms).
     */
    private void onInfo(String info) {
        if (listener != null) {
            listener.onInfo(info);
        }
    }

    /**
     * Native entry points; every method after this one takes the handle from ref as its first
     * argument.
     */
    private native long nativeCreate(int playerId);

    private native void nativeSetPlayParams(long ref, String padCode, String sessionId, String controlIp,
                                            int controlPort, int width, int height, int bitrate, int maxFps,
                                            String sessionKey, int displayWidth, int displayHeight);

    private native void nativeSetOption(long ref, String name, long value);

    private native void nativeSetExtraData(long ref, int key, String value);

    private native int nativeSetVideoLevel(long ref, int level, int width, int height, int quality, int bitrate, int fps);

    private native int nativeSetVideoLevels(long ref, int[] levels);

    private native int nativeGetVideoLevel(long ref);

    private native int nativeAVTransReq(long ref, int request);

    private native int nativeSendAVData(long ref, int avType, int frameType, byte[] data);

    private native int nativeCopyToRemote(long ref, byte[] data);

    private native int nativeSendRequest(long ref, int request);

    private native int nativeSendKey(long ref, int action, int keyCode);

    private native int nativeSendInputString(long ref, byte[] text);

    private native int nativeSendSensor(long ref, int type, float x, float y, float z);

    private native int nativeSendLocation(long ref, float longitude, float latitude, float altitude, float floor,
                                          float hAccuracy, float vAccuracy, float speed, float course, String timestamp);

    private native int nativeSendGameController(long ref, int index, int action, int buttons, int reserved1,
                                                int reserved2, int x, int y, int z, int rz);

    private native int nativeSendTransparentMsg(long ref, int cmd, byte[] content, String extra);

    private native void nativeSendTouch(long ref, int action, int count, int[] x, int[] y, float[] pressure);

    private native byte[] nativePopFrame(long ref, int avType, int timeoutMs);

    private native void nativeCollect(long ref, int stat, int value);

    private native int nativeStart(long ref);

    private native void nativeStop(long ref);

    private native void nativeRelease(long ref);
}
