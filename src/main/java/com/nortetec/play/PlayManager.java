/*
 * Drives a remote-screen streaming session on top of a native player. The static init loads the
 * native library, either directly or through NativeLibLoader with retries. Each instance owns one
 * player, a data source built from the connection info, and a handler thread for control work.
 * Callers call setParams, then start; input, sensor and pause/resume calls are forwarded to the
 * data source, and the int-returning ones give -2 while no data source exists. stop sets a one-way
 * flag that makes setParams, start and reConnect return early. A decoder error can move the
 * instance to soft decoding: messages 20 and 21 on the handler thread stop and release the hard
 * player, then rebuild a soft one using the saved setParams arguments.
 */
package com.nortetec.play;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.nortetec.play.log.ErrorInfo;
import com.nortetec.play.log.HandleUploadLog;
import com.nortetec.play.log.MCILog;
import com.nortetec.play.nativeload.NativeLibLoader;
import com.nortetec.play.net.ErrorReporter;
import com.nortetec.play.net.ErrorState;
import com.nortetec.play.support.MessageHelper;

import java.util.concurrent.atomic.AtomicBoolean;

public class PlayManager {
    public static final int LOG_DEFAULT = 1;
    public static final int LOG_VERBOSE = 2;
    public static final int LOG_DEBUG = 3;
    public static final int LOG_INFO = 4;
    public static final int LOG_WARN = 5;
    public static final int LOG_ERROR = 6;

    /**
     * sendSensorData accepts the accelerometer, gyro, magnetometer, altimeter and gravity codes.
     * sendAVData accepts front video, back video and audio. Location data goes through
     * sendLocationData instead.
     */
    public static final int SENSOR_TYPE_LOCATION = 201;
    public static final int SENSOR_TYPE_ACCELEROMETER = 202;
    public static final int SENSOR_TYPE_ALTIMETER = 203;
    public static final int SENSOR_TYPE_GYRO = 204;
    public static final int SENSOR_TYPE_MAGNETOMETER = 205;
    public static final int SENSOR_TYPE_FRONT_VIDEO = 199;
    public static final int SENSOR_TYPE_BACK_VIDEO = 212;
    public static final int SENSOR_TYPE_AUDIO = 211;
    public static final int SENSOR_TYPE_GRAVITY = 213;

    //清晰度
    public static final int VIDEO_LEVEL_AUTO = 0;// 自适应
    /**
     * startInternal requests VIDEO_LEVEL_SD whenever no VideoLevel object has been set.
     */
    public static final int VIDEO_LEVEL_SD = 1;//标清
    public static final int VIDEO_LEVEL_HD = 2;//高清
    public static final int VIDEO_LEVEL_STANDARD = 3;//标准
    public static final int VIDEO_LEVEL_FLUENCY = 4;//流畅
    public static final int VIDEO_LEVEL_MAX = 5;//超清

    /**
     * The AAC pair and the H.264 group reuse the values 0 and 1, so a frame-type code only
     * identifies a frame when read together with the stream type passed beside it.
     */
    public static final int AUDIO_ENCODEC_AAC_SPECIAL_FRAME = 0;
    public static final int AUDIO_ENCODEC_AAC_ORDINARY_FRAME = 1;
    public static final int AUDIO_ENCODEC_H264_SPS_FRAME = 0;
    public static final int AUDIO_ENCODEC_H264_PPS_FRAME = 1;
    public static final int AUDIO_ENCODEC_H264_I_FRAME = 2;
    public static final int AUDIO_ENCODEC_H264_P_FRAME = 3;


    /**
     * This flag is static, so it applies to every later init call. When it is true, init loads the
     * bundled library by name and does not use soPath for loading.
     */
    private static Boolean useLocalSo = false;//是否使用本地libmci.so

    //错误码
    public static final int PARSE_CONNECT_INFO_FAILED = 20003;//解析callBack参数时出现错误
    public static final int FOREGROUND_TIMEOUT = 20004;
    public static final int BACKGROUND_TIMEOUT = 20005;

    /**
     * Set only when the constructor's context is an Activity. pause uses it to skip the stream
     * request while that activity is finishing, and sends the request when no activity is known.
     */
    private Activity activity;

    /**
     * Replaced by a soft-decoding player during a decode switch and set to null by release, so
     * every caller checks it for null first.
     */
    private SWPlayer player;
    private SWPlayListener listener;

    private String padCode;
    /**
     * playInfoString, sessionKey, displayWidth, displayHeight, sdkView and listener are kept so
     * restartWithSoftDecode can replay setParams with the same arguments.
     */
    private String playInfoString;
    private MCISdkView sdkView;
    private String sessionKey;

    /**
     * The caller's level list. setParams gives it to the parsed play info only when it has more
     * than two entries.
     */
    private SWPlayInfo.VideoLevel[] videoLevels = null;
    /**
     * The last VideoLevel object passed to setVideoLevel. startInternal applies it again on every
     * start, or falls back to VIDEO_LEVEL_SD when it is null.
     */
    private SWPlayInfo.VideoLevel videoLevel = null;

    /**
     * A new data source is created by each successful setParams and bound to the current player's
     * id.
     */
    private SWDataSource dataSource;
    private int decodeType = SWPlayer.DECODE_TYPE_HARD;
    private HandlerThread handlerThread;
    private ControlHandler controlHandler;
    /**
     * businessType and autoQuality are remembered so setParams can apply them to each new data
     * source, including values set before any data source existed.
     */
    private int businessType = 0;
    private int autoQuality = 0;

    public boolean mIsAudioResume = true;//是否需要声音           true: 需要   false:不需要
    protected volatile boolean startPending = false;
    /**
     * Also read on the handler thread by stopForSoftSwitch and inside the decoder error callback.
     */
    protected volatile boolean stopped = false; //一旦发生停止就不能恢复至正常状态
    /**
     * When true, a decoder error starts a switch to soft decoding instead of being reported to the
     * listener.
     */
    private boolean autoSwitchDecode = false;
    private int displayWidth;
    private int displayHeight;
    /**
     * Set by the first error-driven switch and never reset, so decoder errors can start the soft
     * switch at most once per instance.
     */
    private AtomicBoolean switchingToSoft = new AtomicBoolean(false);
    static {
        // Runs once when the class loads, before any constructor or static method of this class.
        HandleUploadLog.init("YOUR_APP_ID", "YOUR_APP_SECRET");
    }

    public PlayManager(Context context, Boolean isSWDecode) {
        SWLog.logMessage("raw isSWDecode: " + isSWDecode);
        ErrorState.setSdkVersion2("3.0.18");
        ErrorState.setFallbackVcd(18);

        // When Util.isUseHard() is false, soft decoding is forced whatever the caller asked for.
        if (!Util.isUseHard()){
            isSWDecode = true;
        }
        if (isSWDecode) {
            decodeType = SWPlayer.DECODE_TYPE_SOFT;
            SWLog.logMessage("useSoftDecode");
        } else {
            decodeType = SWPlayer.DECODE_TYPE_HARD;
            SWLog.logMessage("useHardDecode");
        }


        if (context != null && context instanceof Activity){
            activity = (Activity) context;
        }

        // The control thread starts before the player is created, so message 22 (old log cleanup)
        // runs off the caller's thread.
        handlerThread = new HandlerThread("PlaySdkManager");
        handlerThread.start();
        controlHandler = new ControlHandler(handlerThread.getLooper());
        MessageHelper.sendEmptyMessage(controlHandler, 22);
        player = SWPlayer.create(context, decodeType);

        PlayConfig.setEnabled(false);
    }

    /***
     * 初始化
     *
     * @param clientKey  校验Key
     */
    public static void init(Application application, String soPath, int pid,
                            Boolean isSWDecode,
                            PlayInitListener listener,
                            String clientKey, String clientId, String svrKey, Boolean isUse64Bit, String filePath) {
        // Starts at attempt 1; initializeSdk allows at most three loader attempts.
        initializeSdk(application, soPath, pid, isSWDecode, listener, clientKey, clientId, svrKey, isUse64Bit, filePath, 1);
    }

    /**
     * 初始化sdk，num 为当前尝试的次数
     */
    private static void initializeSdk(final Application application,
                                      final String soPath,
                                      final int pid,
                                      final Boolean isSWDecode,
                                      final PlayInitListener listener,
                                      final String clientKey,
                                      final String clientId,
                                      final String svrKey,
                                      final Boolean isUse64,
                                      final String filePath,
                                      final int num) {
        ErrorReporter.setFilePath(filePath);
        // Direct loading is used when the bundled library is requested or an explicit soPath is
        // given. Any Throwable here is reported as INIT_ERROR_LOAD_SO_FAILED, and the loader path
        // is not tried.
        if (useLocalSo || !TextUtils.isEmpty(soPath)){
            //加载项目中或指定路径的so
            try {
                if (useLocalSo){
                    System.loadLibrary("mci");
                }else{
                    System.load(soPath);
                }
            } catch (Throwable e) {
                e.printStackTrace();

                String errMsg = "errCode：-12, info: can't find so";
                ErrorReporter.report(ErrorInfo.INIT_ERROR_LOAD_SO_FAILED, errMsg);
                if (listener != null){
                    listener.initCallBack(ErrorInfo.INIT_ERROR_LOAD_SO_FAILED, errMsg);
                }
                return;
            }

            // On success the runtime is initialised and the listener gets code 0 synchronously, on
            // the caller's thread.
            SWRuntime.getInstance().init(application, soPath, pid, isSWDecode, filePath);
            if (listener != null){
                listener.initCallBack(0, "load local so!");
            }
            return;
        }
        //通过 NativeLibLoader 加载so，失败时最多重试到第3次
        final NativeLibLoader loader = new NativeLibLoader();
        MCILog.e(15, "initCallBack num: " + num);
        // The result arrives only through this callback. The caller's listener hears about it once
        // retries are used up or the result cannot be retried.
        loader.init(clientKey, clientId, svrKey, isUse64, application, new PlayInitListener() {
            @Override
            public void initCallBack(int resultCode, String msg) {
                MCILog.e(15, "initCallBack resultCode: " + resultCode + ", msg: " + msg);
                // The runtime is initialised before the listener is notified, so listener code
                // already sees a ready runtime.
                if (resultCode == 0) {
                    SWRuntime.getInstance().init(application,soPath, pid, isSWDecode, filePath);
                }
                // Retries only for 10005 with "-11" in the message and only while num < 3, so
                // there are at most three attempts (num 1, 2, 3). The retried call notifies the
                // listener itself, so this path releases the loader and returns early.
                if (resultCode == ErrorInfo.INIT_ERROR_LOAD_SO_FAILED && !TextUtils.isEmpty(msg) && msg.contains("-11") && num < 3){
                    // The same 64-bit flag is reused unless the message reports a 64-bit library
                    // where 32-bit was expected. Example: attempt 1 with isUse64 true fails with
                    // "-11" and that text, so attempt 2 runs with false.
                    boolean use64Bit = isUse64;
                    if (msg.contains("64-bit instead of 32-bit")){
                        use64Bit = false;
                    }
                    MCILog.e(15, "using64Bitso : " + use64Bit);
                    loader.release();
                    initializeSdk(application, soPath, pid, isSWDecode, listener, clientKey, clientId, svrKey, use64Bit, filePath, num + 1);
                    return;
                }
                // Only failures are reported. A success reaches the listener with the loader's
                // code 0.
                if (resultCode != 0){
                    ErrorReporter.report(ErrorInfo.INIT_ERROR_LOAD_SO_FAILED, msg);
                }
                if (listener != null){
                    listener.initCallBack(resultCode, msg);
                }
                loader.release();
            }
        });
    }

    /**
     * 上传log设置来源
     */
    public static void setUpLogSource(String source){
        ErrorReporter.setSource(source);
    }

    /**
     * 设置是否使用demo已经放在项目中的so
     */
    public static void setUseLocalSo(boolean useLocalLib){
        // The field is static, so this takes effect process-wide, but only for init calls made
        // afterwards.
        PlayManager.useLocalSo = useLocalLib;
    }


    /**
     * The flag is stored even without a player, so resume and setParams can apply it again later.
     */
    public void audioPauseOrResume(boolean isResume) {
        mIsAudioResume = isResume;
        if (player != null) {
            player.audioPauseResume(isResume);
        }
    }

    public void autoSwitchDecodeMode(boolean isAutoSwitch) {
        autoSwitchDecode = isAutoSwitch;
    }


    /***
     * 传输文件或者字符串到到远端
     *
     * @param data 需要传输的数据
     */
    public void copyToRemote(byte[] data) {
        if (dataSource != null) {
            dataSource.copyToRemote(data);
        }
    }

    public MCISdkView getMCISdkView() {
        return sdkView;
    }

    public String getPadCode() {
        return padCode;
    }

    public String getVersion() {
        return "3.0.18";
    }

    /**
     * Returns -2 before setParams has created a data source.
     */
    public int getVideoLevel() {
        if (dataSource != null) {
            return dataSource.getVideoLevel();
        } else {
            return -2;
        }
    }


    public void pause() {
        SWLog.logMessage("pause");
        if (dataSource != null) {
            // Stops the data source timer first. Request 0 is sent unless the host activity is
            // already finishing; without a known activity it is always sent.
            dataSource.resetTime(false);
            if (activity == null || !activity.isFinishing()) {
                dataSource.aAVTransReq(0);
            }
        }
        if (player != null) {
            player.pause();
        }
        SWLog.logMessage("pause end");
    }

    /***
     * 重连，停止当前播放后重新开始，stop后调用无效
     */
    public void reConnect() {
        // Ignored after stop. Unlike start, this path keeps the first-video flag, because
        // startInternal is called with false.
        if (stopped) {
            return;
        }
        SWLog.logMessage("reConnect");

        // Detaches the current error listener before the stop, so the old listener gets nothing
        // more; startInternal installs a new one.
        BaseDecoder.setErrorListener(null);
        if (player != null) {
            player.stop();
        }

        try {
            // Blocks the calling thread for 500 ms between the stop and the restart. An interrupt
            // only cuts the wait short.
            Thread.sleep(500);
        } catch (InterruptedException e) {
        }

        startInternal(false);
        SWLog.logMessage("reConnect end");
    }

    /**
     * 使用完sdk后销毁全部变量
     */
    public void release() {
        // Does not set stopped. Once player is null, start returns -2 and the forwarding methods
        // do nothing.
        SWLog.logMessage("release");
        if (player != null) {
            player.release();
        }
        if (controlHandler != null) {
            controlHandler.removeCallbacks(null);
            controlHandler = null;
        }
        if (handlerThread != null) {
            // Quitting the looper drops pending messages, so a scheduled soft-decode restart
            // (message 21) does not run after release.
            handlerThread.quit();
            handlerThread = null;
        }

        videoLevel = null;
        videoLevels = null;
        sdkView = null;
        player = null;
        dataSource = null;
        activity = null;
        SWLog.logMessage("release end");

    }

    /**
     * 继续播放，和pause对应
     */
    public void resume() {
        // Mirrors pause: it restarts the timer, sends request 3, resumes the player, then applies
        // the saved audio flag again, so audio stays off if audioPauseOrResume(false) was called.
        SWLog.logMessage("resume");
        if (dataSource != null) {
            dataSource.resetTime(true);
            dataSource.aAVTransReq(3);
        }
        if (player != null) {
            player.resume();
            player.audioPauseResume(mIsAudioResume);
        }
        SWLog.logMessage("resume end");
    }

    /***
     * 发送自定义码流
     */
    public int sendAVData(int dataType, int type, byte[] data) {
        // data is read for logging before any check, so it must not be null.
        MCILog.d(12, "sendAVData avType: " + dataType + ", frameType: " + type + ", len: " + data.length);
        if (dataSource != null) {
            // Front and back video share the video path. Any other type, or a missing data source,
            // returns -2 without sending anything.
            switch (dataType) {
                case SENSOR_TYPE_FRONT_VIDEO:
                case SENSOR_TYPE_BACK_VIDEO:
                    return dataSource.sendVideo(type, data);
                case SENSOR_TYPE_AUDIO:
                    return dataSource.sendAudio(type, data);
                default:
                    return -2;
            }
        } else {
            return -2;
        }
    }

    public void sendInputString(byte[] string) {
        if (dataSource != null) {
            dataSource.sendInputString(string);
        }
    }

    public int sendJoystickInput(int index, int pressed, int buttons, int x, int y, int z, int rz) {
        MCILog.d(8, "sendJoystickInput index: " + index + ", pressed : " + pressed + ", buttons : " + buttons
                + ", lx : " + x + ", ly : " + y + ", rx : " + z + ", ry : " + rz);
        if (dataSource != null) {
            // The sticks go after two fixed zero arguments. x and y are the left stick and z and
            // rz the right, as the log labels them.
            return dataSource.sendInputGameController(index, pressed, buttons, 0, 0, x, y, z, rz);
        }
        return -2;
    }

    /**
     * 发送键盘的输入
     * @param action        -1, KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP
     * @param keyCode       {@link android.view.KeyEvent}
     */
    public void sendKeyEvent(int action, int keyCode) {
        MCILog.d(8, "sendKeyEvent action : " + action + ", keyCode: " + keyCode);
        if (dataSource != null) {
            // Action -1 means a whole key press. HOME, BACK and MENU use dedicated requests, and
            // any other key is sent with action 3. DOWN is sent as 1 and UP as ACTION_MULTIPLE
            // (2); other values pass through unchanged. Example: ACTION_UP (1) with keyCode 29
            // goes out as sendKeyEvent(2, 29).
            if (action == -1) {
                if (keyCode == KeyEvent.KEYCODE_HOME) {
                    dataSource.requestHome();
                    return;
                } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dataSource.requestBack();
                    return;
                } else if (keyCode == KeyEvent.KEYCODE_MENU) {
                    dataSource.requestMenu();
                    return;
                }
                action = 3;
            } else if(action == KeyEvent.ACTION_DOWN) {
                dataSource.sendKeyEvent(1, keyCode);
                return;
            }else if (action == KeyEvent.ACTION_UP){
                action = KeyEvent.ACTION_MULTIPLE;
            }
            dataSource.sendKeyEvent(action, keyCode);
        }

    }

    /**
     * 发送位置经纬度
     */
    public int sendLocationData(float longitude, float latitude, float altitude, float floor, float h_acc, float v_acc, float speed, float course, String timeStamp) {
        MCILog.d(11, "sendLocationData longitude: " + longitude + ", latitude: " + latitude + ", altitude: " + altitude + ", floor: " + floor + ", horizontalAccuracy: " + h_acc
                + ", verticalAccuracy: " + v_acc + ", speed: " + speed + ", direction: " + course + ", timestamp: " + timeStamp);
        if (dataSource != null) {
            return dataSource.sendInputLocation(longitude, latitude, altitude, floor, h_acc, v_acc, speed, course, timeStamp);
        } else {
            return -2;
        }
    }

    /***
     * 发送滚轮数据
     */
    public void sendRoller(MotionEvent event) {
        if (sdkView != null && event != null) {
            sdkView.getSwDisplay().onTouchEvent(event);
        }
    }

    /**
     * 发送传感器数据
     */
    public int sendSensorData(int dataType, float[] val) {
        // Only the first three values are read, and missing ones stay 0. A two-value array sends z
        // = 0, and an empty array sends all zeros; val itself must not be null.
        float x = 0;
        float y = 0;
        float z = 0;
        for (int i = 0; i < val.length; i++) {
            if (i == 0) {
                x = val[i];
            } else if (i == 1) {
                y = val[i];
            } else if (i == 2) {
                z = val[i];
            }
            if (i == 2) {
                break;
            }
        }
        MCILog.d(11, "sendSensorData type = " + dataType + ", x: " + x + ", y: " + y + ", z: " + z);
        if (dataSource != null) {
            switch (dataType) {
                case SENSOR_TYPE_ACCELEROMETER:
                    return dataSource.sendInputAccelerometer(x, y, z);
                case SENSOR_TYPE_GYRO:
                    return dataSource.sendInputGyro(x, y, z);
                case SENSOR_TYPE_MAGNETOMETER:
                    return dataSource.sendInputMagnetometer(x, y, z);
                case SENSOR_TYPE_ALTIMETER:
                    // The altimeter receives only x and y.
                    return dataSource.sendInputAltimeter(x, y);
                case SENSOR_TYPE_GRAVITY:
                    return dataSource.sendInputGravity(x, y, z);
                default:
                    break;

            }
        }
        // Reached for an unknown sensor type as well as when no data source exists.
        return -2;
    }

    public int sendTransparentMsgReq(int channel, String msg, String from) {
        if (dataSource != null) {
            return dataSource.sendTransparentMsgReq(channel, msg, from);
        } else {
            return -2;
        }
    }

    public int sendTransparentMsgReq(int channel, byte[] msg, String from) {
        if (dataSource != null) {
            return dataSource.sendTransparentMsgReq(channel, msg, from);

        } else {
            return -2;
        }
    }

    /***
     * 设置调整云端鼠标形状的时延
     *
     * @param adjustTime 调整云端鼠标形状的时延
     */
    public void setAdjustCloudMouse(int adjustTime) {
        Util.setAdjustMouseCursorTime(adjustTime);
    }

    /**
     * 调整鼠标hover的位置.
     */
    public void setAdjustMouseHover(int adjust){
            Util.setAdjustMouseHover(adjust);
    }

    public void setAutoControlVideoQuality(int quality) {
        autoQuality = quality;
        if (dataSource != null) {
            dataSource.setAutoControlVideoQuality(quality);
        }
    }

    public void setBusinessType(int type) {
        businessType = type;
        if (dataSource != null) {
            dataSource.setBusinessType(type);
        }
    }

    /**
     * 设置视频屏幕旋转角度
     */
    public void setDefaultRotation(int rotaion) {
        Util.setVideoScreenRotation(rotaion);
    }

    /**
     * 设置额外数据
     */
    public void setExtraData(int type, String data) {
        // Null or empty data is dropped without notice.
        if (dataSource != null && !TextUtils.isEmpty(data)) {
            dataSource.setExtraData(type, data);
        }
    }

    /**
     * 设置强制竖屏
     */
    public void setForcePortrait(Boolean forcePortrait) {
        Util.setForcePortrait(forcePortrait);
    }

    /**
     * 设置不校验分辨率
     */
    public void setIgnoreTouchResolution(boolean b) {
        Util.setIgnoreTouchResolution(b);
    }

    /**
     * 设置无操作超时时间
     */
    public void setNoOpsTimeOut(long serviceTimeout, long activeTime) {
        if (dataSource != null) {
            dataSource.setNoOpsTimeOut(serviceTimeout, activeTime);
        }
    }

    /**
     * 没有视频数据时间超时
     */
    public void setNoVideoDataTimeout(long time) {
        Util.setNoVideoDataTimeout(time);
    }

    /***
     * 设置播放参数
     * (可多次调用)
     * @param extraData callBack方法的"extraData"值
     * @param sessionKey callBack方法的"sessionKey"值
     * @param view 用于播放视频的view
     * @param listener 回调监听
     * @return -2: error, -4: 已经stop, 0：success
     */
    public int setParams(String extraData, String sessionKey, int width, int height, MCISdkView view, SWPlayListener listener) {
        // Each successful call replaces the data source. Settings forwarded only to the current
        // source, such as the no-ops timeout, extra data and the int video level, must be sent
        // again afterwards.
        if (stopped) {
            return -4;
        }
        SWLog.logMessage("setParams start");
        ErrorState.reset();
        playInfoString = extraData;
        this.sessionKey = sessionKey;
        displayWidth = width;
        displayHeight = height;

        ErrorState.setPckName(sessionKey);

        int ret = 0;
        // view must not be null. Its decode mode follows decodeType, which becomes soft after a
        // decode switch.
        if (decodeType == SWPlayer.DECODE_TYPE_SOFT) {
            view.setUsingSoftDecode(true);
        }else{
            view.setUsingSoftDecode(false);
        }

        sdkView = view;

        View swDisplay = sdkView.getSwDisplay();
        this.listener = listener;
        // Clears the reported flag. A parse failure in this same call is therefore reported once,
        // if a listener exists, and the flag is set again.
        Util.setIsReportErrCode(false);

        SWPlayInfo info = SWPlayInfo.parse(extraData);
        if (info != null && info.getStatus() == 0) {
            padCode = info.getPadCode();
            // The caller's list replaces the parsed one only when it has at least three entries.
            if (videoLevels != null && videoLevels.length > 2){
                info.videoLevels = videoLevels;
            }
            // The data source is keyed on the current player's id, so it has to be rebuilt
            // whenever the player is replaced.
            dataSource = new SWDataSource(player.getId(), listener);

            dataSource.setOnScreenRotationListener(this::onScreenRotation);
            dataSource.setPlayParams(info, sessionKey, width, height);
            dataSource.setBusinessType(businessType);
            dataSource.setAutoControlVideoQuality(autoQuality);
            Util.setAudioResume(mIsAudioResume);
            player.setDataSource(dataSource);
            // The player gets a display only when the view's display is an SWVideoDisplay.
            if (swDisplay instanceof SWVideoDisplay) {
                player.setDisplay((SWVideoDisplay) swDisplay);
            }
            // The same listener serves as the player's size listener; SWPlayListener turns
            // onVideoSizeChanged into onSizeChanged.
            player.setOnVideoSizeChangedListener(listener);
        } else {
            if (listener != null && !Util.isReportErrCode()) {
                Util.setIsReportErrCode(true);
                SWLog.logMessage("setParams failed content: " + extraData);
                ErrorReporter.report(PARSE_CONNECT_INFO_FAILED, extraData);
                listener.onError(PARSE_CONNECT_INFO_FAILED);
            }
            ret = -2;
        }
        SWLog.logMessage("setParams end ret: " + ret);
        return ret;
    }

    /**
     * The phone's orientation from the data source (1 landscape, 0 portrait): the view lays the
     * video out by it on the main thread, and the listener gets it.
     */
    private void onScreenRotation(final int orientation) {
        // Copies the fields into locals once, so a release or stop that sets them to null between
        // the check and the use cannot cause a null dereference.
        final MCISdkView view = sdkView;
        if (view != null) {
            view.post(() -> view.setVideoOrientation(orientation));
        }
        SWPlayListener l = listener;
        if (l != null) {
            l.onScreenRotation(orientation);
        }
    }

    /**
     * 设置鼠标滚轮步幅
     */
    public void setRollerStep(int length, int num) {
        Util.setRollerStep(length);
        Util.setRollerNum(num);
    }

    /**
     * 设置SWPlayListener
     */
    public void setSWDataSourceListener(SWPlayListener listener) {
        this.listener = listener;

    }

    /**
     * 是否开启云端鼠标   true为开启
     */
    public void setUseCloudMouse(boolean useMouse) {
        Util.setUseMouse(useMouse);
    }

    /**
     * 设置分辨率
     */
    public void setVideoLevel(int videoLevel) {
        // Negative levels are ignored. Unlike the VideoLevel overload nothing is stored, so a
        // later start still applies its own level.
        if (dataSource != null && videoLevel >= 0) {
            dataSource.setVideoLevel(videoLevel);
        }
    }

    /**
     * 设置分辨率
     */
    public void setVideoLevel(SWPlayInfo.VideoLevel videoLevel){
        if (videoLevel != null) {
            // Stored even without a data source, so startInternal can apply it later.
            this.videoLevel = videoLevel;
            if (dataSource != null) {
                dataSource.setVideoLevel(videoLevel.resolutionLevel, videoLevel.width,
                        videoLevel.height, videoLevel.videoQuality, videoLevel.bitrate, videoLevel.maxfps);
            }
        }
    }

    /**
     * 设置清晰度列表
     */
    public void setVideoLevels(SWPlayInfo.VideoLevel[] videoLevels) {
        this.videoLevels = videoLevels;
        // Stored even when null or empty, but forwarded only when non-empty.
        if (dataSource != null && videoLevels != null && videoLevels.length > 0) {
            dataSource.setVideoLevels(videoLevels);
        }
    }

    /***
     * 开始解码
     * 需在setParams后调用
     *
     * @return -2: error, -3：已经stop, 其他为播放器start的返回值
     */
    public int start() {
        // Clears the first-video flag, unlike reConnect and the soft-decode restart.
        return startInternal(true);
    }

    public void stop() {

        SWLog.logMessage("stop");
        // stopped is never cleared, so this instance cannot be started again.
        stopped = true;
        // Marking errors as reported and dropping the listener keep late errors from reaching the
        // caller.
        Util.setIsReportErrCode(true);

        BaseDecoder.setErrorListener(null);
        if (player != null) {
            player.stop();
        }
        listener = null;
        SWLog.logMessage("stop end");
    }

    public void switchToSoftDecode() {
        // Starts the same stop-then-restart sequence on the handler thread, sending message 20
        // directly without going through switchingToSoft.
        MessageHelper.sendEmptyMessage(controlHandler, 20);
    }

    private int startInternal(boolean clearFirstVideo) {
        if (stopped) {
            return -3;
        }

        SWLog.logMessage("start");
        if (clearFirstVideo) {
            Util.setIsFirstVideoReceive(false);
        }

        // Resets the report and hard-error flags so the new error listener below can report again.
        startPending = false;
        Util.setIsReportErrCode(false);
        Util.setHardDecodeError(false);
        // With autoSwitchDecode on, only the first error starts a soft switch. Otherwise the first
        // error is reported to the listener once. Every call marks a hard decode error at the end,
        // so later errors in the same run are not reported.
        BaseDecoder.setErrorListener(new BaseDecoder.ErrorListener() {
            @Override
            public void onError(int code, String string) {
                if (!stopped){
                    if (autoSwitchDecode){
                        if (switchingToSoft.compareAndSet(false, true)){
                            ErrorReporter.report(code);
                            MessageHelper.sendEmptyMessage(controlHandler, 20);//hard decode fail,use soft decode
                        }
                    } else if (listener != null && !Util.isReportErrCode() && !Util.isHardDecodeError()) {
                        Util.setIsReportErrCode(true);
                        ErrorReporter.report(code);
                        listener.onError(code);
                    }
                }
                Util.setHardDecodeError(true);
            }
        });

        int res;
        if (player != null) {
            // Rebinds the existing data source, so a restart after a stop (reConnect) plays from
            // the same source.
            if (dataSource != null) {
                player.setDataSource(dataSource);
            }

            // Applies the stored level, or VIDEO_LEVEL_SD when none was set. The int overload only
            // forwards when a data source exists.
            if (videoLevel == null){
                setVideoLevel(VIDEO_LEVEL_SD);
            } else {
                setVideoLevel(videoLevel);
            }
            Util.setVideoHeight(0);
            Util.setVideoWidth(0);
            Util.setVideoChanged(false);
            // Returns the player's own start result; -2 is used only when there is no player.
            res = player.start();
        } else {
            res = -2;
        }

        SWLog.logMessage("end res: " + res);
        return res;
    }

    /**
     * Runs on the handler thread 500 ms after the old player was released. It reruns setParams
     * with the saved arguments, so a new data source is bound to the new player's id; the new
     * player gets the context the old one was made with. decodeType stays soft for the rest of
     * this instance. If stop() came in between, setParams and startInternal return early.
     */
    private void restartWithSoftDecode() {
        SWLog.logMessage("hard decode change to soft start");
        decodeType = SWPlayer.DECODE_TYPE_SOFT;
        // Reads the released player's context. This works because stopForSoftSwitch leaves player
        // pointing at that instance until this line replaces it.
        player = SWPlayer.create(player.mActivity, decodeType);
        setParams(playInfoString, sessionKey, displayWidth, displayHeight, sdkView, listener);
        startInternal(false);
    }

    /**
     * Skipped after stop or when there is no player. Otherwise it stops and releases the current
     * player and schedules message 21 for 500 ms later.
     */
    private void stopForSoftSwitch(){
        if (player != null && !stopped) {
            SWLog.logMessage("hard decode change to soft stop");
            player.stop();
            player.release();
            MessageHelper.sendEmptyMessageDelayed(controlHandler, 21, 500);
        }
    }

    /**
     * Runs control messages on the PlaySdkManager thread: 20 stops for a soft switch, 21 rebuilds
     * with soft decoding, 22 cleans old logs. Other codes are ignored.
     */
    private class ControlHandler extends Handler {

        public ControlHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 20:
                    stopForSoftSwitch();
                    break;
                case 21:
                    restartWithSoftDecode();
                    break;
                case 22:
                    ErrorReporter.cleanOldLogs();
                    break;
            }
        }
    }
}
