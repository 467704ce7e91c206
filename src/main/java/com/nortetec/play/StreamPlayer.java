/*
 * Holds per-player stream state that decoders read: the chosen audio and video MediaFormat2, an id
 * assigned within the package, and one audio and one video change listener. Public methods cover
 * remote input, control and video-level requests, and protected ones supply frames and lifecycle
 * to decoders. Every method whose body is throw null throws NullPointerException when called; only
 * the format, listener and id members hold state here.
 */
package com.nortetec.play;

public class StreamPlayer {

    /**
     * Like every throw null body below, this raises NullPointerException on any call instead of
     * returning a code.
     */
    public int setVideoLevel(int level){ throw null; }

    public int aAVTransReq(int request) { throw null; }

    public int sendVideo(int frameType, byte[] data) { throw null; }

    public int sendAudio(int frameType, byte[] data) { throw null; }

    public int copyToRemote(byte[] str) { throw null; }

    public int requestHome(){ throw null; }

    public int requestBack(){ throw null; }

    public int requestMenu(){ throw null; }

    public int currentControlMode() { throw null; }

    public int screenSharing(int transmitType) { throw null; }

    /**
     * Overload taking the level's size, quality, bitrate and frame rate besides the level
     * argument.
     */
    public int setVideoLevel(int resolutionLevel, int width, int height,
                             int videoQuality, int bitrate, int maxFps) { throw null; }

    private SWPlayInfo.VideoLevel[] videoLevels;
    public int setVideoLevels(SWPlayInfo.VideoLevel[] videoLevels) {
        throw null;
    }

    public int getVideoLevel() { throw null; }

    public int sendKeyEvent(int action, int keyCode) { throw null; }


    public int sendInputString(byte[] str) { throw null; }

    public int sendInputAccelerometer(float x, float y, float z) { throw null; }

    public int sendInputGyro(float x, float y, float z) { throw null; }

    public int sendInputGravity(float x, float y, float z) { throw null; }

    public int sendInputMagnetometer(float x, float y, float z) { throw null; }

    public int sendInputLocation(float longitude, float latitude, float altitude,
                                 float floor, float hAccuracy, float vAccuracy,
                                 float speed, float course, String timestamp) { throw null; }

    public int sendInputGameController(int index, int action, int buttons, int reserved1, int reserved2,
                                       int x, int y, int z, int rz) { throw null; }

    public int sendInputAltimeter(float normalPressure, float relativeAltitude){ throw null; }

    public int sendTransparentMsgReq(int cmd, byte[] content, String extra){ throw null; }

    public int sendTransparentMsgReq(int cmd, String content, String extra){ throw null; }

    public int sendTransparentMsgRes(int id, int ret, String extra) { throw null; }

    public int sendControlGrant(boolean grant){ throw null; }

    public void setExtraData(int key, String value){ throw null; }

    public void setFixedResolution(boolean value){ throw null; }

    public int reStart() { throw null; }

    /**
     * A zero-length byte array, giving each instance its own distinct non-null object.
     */
    protected byte[] lock = new byte[0];

    protected boolean started = false;

    protected AudioStreamListener mOnAudioStreamChangedListener = null;

    protected VideoStreamListener mOnVideoStreamChangedListener = null;

    /**
     * Protected, so subclasses may assign it directly, while audioFormat below is reachable only
     * through getAudioFormat and setAudioFormat.
     */
    protected MediaFormat2 videoFormat;

    private MediaFormat2 audioFormat;

    /**
     * Stays 0 until setId assigns a value.
     */
    protected int mId = 0;

    public static final int TYPE_BACKGROUND = 1;
    public static final int TYPE_FOREGROUND = 2;

    protected interface AudioStreamListener {
        void onAudioStreamChanged(StreamPlayer player);
    }

    /**
     * Only one VideoStreamListener and one AudioStreamListener are kept per player; each setter
     * call replaces the previous one.
     */
    protected interface VideoStreamListener {
        void onVideoStreamResolution(StreamPlayer player, int width, int height);

        void onVideoStreamType(StreamPlayer player, int type);
    }

    /**
     * Returns whatever setAudioFormat last stored, or null before any format is set.
     */
    protected MediaFormat2 getAudioFormat() {
        return audioFormat;
    }

    protected MediaFormat2 getVideoFormat() {
        return videoFormat;
    }

    protected int getVideoFrameCount() {
        throw null;
    }

    protected int getAudioFrameCount() {
        throw null;
    }

    /**
     * Package-private, so only classes in com.nortetec.play can assign the id.
     */
    void setId(int id) {
        mId = id;
    }

    /**
     * Takes the decoder input holder and a wait in milliseconds, but its throw null body throws
     * NullPointerException.
     */
    protected int popVideoFrame(DecoderInputBuffer buffer, int timeoutMs) {
        throw null;
    }

    protected int popAudioFrame(DecoderInputBuffer buffer, int timeoutMs) {
        throw null;
    }

    protected void setNoOpsTimeOut(long ms, long activeTime){ throw null; }

    protected void collectVideoRenderer() {
        throw null;
    }

    protected void collectDecodeTime(int decodeTimeMs) {
        throw null;
    }

    protected long getRef() {
        throw null;
    }

    protected TouchListener getKeyEventHandler() {
        throw null;
    }

    protected int start() {
        throw null;
    }

    protected void stop() {
        throw null;
    }

    protected int recordVideo(String outPutPath) {
        throw null;
    }

    protected void resetTime(boolean isReset) {
        throw null;
    }

    protected void release() {
        throw null;
    }

    /**
     * Replaces the stored reference only; no listener is notified of the change here.
     */
    protected void setVideoFormat(MediaFormat2 format) {
        videoFormat = format;
    }

    /**
     * Passing null removes the listener.
     */
    protected void setOnVideoStreamChangedListener(VideoStreamListener listener) {
        mOnVideoStreamChangedListener = listener;
    }

    protected void setAudioFormat(MediaFormat2 format) {
        audioFormat = format;
    }

    protected void setOnAudioStreamChangedListener(AudioStreamListener listener) {
        mOnAudioStreamChangedListener = listener;
    }
}
