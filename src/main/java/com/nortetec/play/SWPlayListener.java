/*
 * Base class for callbacks about session and player events. Every method has an empty or
 * forwarding default, so subclasses override only the ones they need. A few defaults chain into
 * others: onEncodedFrame decodes a Base64 payload for onFrameData, onErrorReport passes its error
 * code to onFatalError, and the player's onVideoSizeChanged becomes onSizeChanged. PlayManager
 * uses one instance both as the data source listener and as the player's size listener.
 */
package com.nortetec.play;

import android.util.Base64;

/**
 * 错误，消息，相关信息回调接口
 *
 */

public abstract class SWPlayListener implements SWPlayer.PlayerEventListener {
    /**
     * 服务连接成功
     */
    public void onConnected(){

    }

    /**
     * 将 Base64 编码的 payload 解码后交给 onFrameData
     */
    public void onEncodedFrame(int avType, int frameType, int keyFrame, String payload, String sessionKey){
        // Malformed Base64 makes Base64.decode throw IllegalArgumentException before onFrameData
        // runs. sessionKey is passed through unchanged.
        onFrameData(avType, frameType,keyFrame,Base64.decode(payload, Base64.DEFAULT) ,sessionKey);
    }
    public void onFrameData(int avType, int frameType, int keyFrame, byte[] bytes, String sessionKey){
    }

    /**
     * 帧率变化时的回调
     */
    public void onFrameRateChanged(float rate){

    }

    public void onTimestamp(int avType, long rate){

    }

    @Override
    public void onPlayerEvent(SWPlayer player, int event) {

    }

    @Override
    public void onPlayerError(SWPlayer player, int what, int extra) {
    }

    public void onMessage(String s){

    }

    public void onDataMessage(String what, byte[] extra){

    }

    public void onStateChanged(boolean isPlaying, boolean isStreaming){

    }

    public void onResultCode(int type){
    }

    public void onInfo(String s){

    }

    public void onCountChanged(int length){

    }

    public void onProgress(int progress,int totalLength){

    }

    public void onWarning(String s){

    }

    public void onBufferChanged(int visible){

    }

    /**
     * 错误码回调，例如 20003：解析 callBack 参数时出现错误
     */
    public void onError(int ret){
    }

    public void onFatalError(int ret){

    }

    public void onErrorReport(int error, int extra){
        // The extra value is dropped.
        onFatalError(error);
    }

    public void onStatusChanged(int i) {

    }

    public void onSizeChanged(int width, int height){

    }

    public void onResolutionChanged(int w, int h) {
    }

    /**
     * 云手机屏幕方向：1 横屏，0 竖屏
     */
    public void onScreenRotation(int rotation) {
    }

    @Override
    public void onVideoSizeChanged(SWPlayer mp, int width, int height) {
        onSizeChanged(width, height);
    }

    public void onErrorCode(int code) {

    }

    public void onCodeChanged(int t) {
    }
}
