package com.nortetec.commonplaysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.nortetec.play.MCISdkView;
import com.nortetec.play.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import io.dcloud.uniplugin.PluginHost;

/**
 * A cloud-phone session through the play SDK's facade, against the libmci stand-in, whose phone
 * writes what it receives to the log named by mci.log.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayMCISdkManagerTest {
    static final String CONNECT = "{\"padCode\":\"VMS10001\",\"sessionId\":\"S-1\",\"userId\":10001,"
            + "\"resolutionRatio\":\"720 X 1280\",\"maxFPS\":30,\"minFPS\":15,\"bitrate\":4096,\"encodeType\":2,"
            + "\"controlList\":[{\"controlInfoList\":[{\"controlIp\":\"127.0.0.1\",\"controlPort\":9601}]}]}";

    private File log;
    private final List<String> events = new ArrayList<>();
    private final List<Integer> initResults = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        log = File.createTempFile("mci", ".log");
        System.setProperty("mci.log", log.getAbsolutePath());
        PlayMCISdkManager.init(RuntimeEnvironment.getApplication(), null, 1, true, (code, msg) -> initResults.add(code));
    }

    @Test
    public void initLoadsThePackagedLibraryAndReportsAMissingOne() {
        Application app = RuntimeEnvironment.getApplication();
        PlayMCISdkManager.init(app, "/nonexistent/libmci.so", 1, true, (code, msg) -> initResults.add(code));
        assertEquals(List.of(0, 10005), initResults);
    }

    @Test
    public void sessionConnectsAndRendersTheParametersResolution() {
        PlayMCISdkManager manager = new PlayMCISdkManager(activity(), false);
        assertEquals(0, manager.setParams(CONNECT, "", 720, 1280, view(), new Recorder()));
        assertEquals(0, manager.start());
        PluginHost.idleUntil(() -> events.contains("firstFrame 720x1280"));
        assertTrue(events.toString(), events.contains("connected"));
        assertTrue(events.toString(), events.contains("rotation 0"));
        manager.stop();
    }

    @Test
    public void badConnectParamsGiveMinusTwoAndParseError() {
        PlayMCISdkManager manager = new PlayMCISdkManager(activity(), false);
        assertEquals(-2, manager.setParams("{not json", "", 720, 1280, view(), new Recorder()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("disconnected 20003"), events);
    }

    @Test
    public void inputReachesThePhone() throws Exception {
        MCISdkView view = view();
        PlayMCISdkManager manager = started(view);
        manager.sendKeyEvent(-1, KeyEvent.KEYCODE_HOME);
        manager.sendKeyEvent(-1, KeyEvent.KEYCODE_BACK);
        manager.sendKeyEvent(-1, KeyEvent.KEYCODE_VOLUME_UP);
        manager.copyToRemote("hi".getBytes(StandardCharsets.UTF_8));
        View display = view.getSwDisplay();
        long now = SystemClock.uptimeMillis();
        display.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 20, 0));
        manager.setVideoLevel(2);
        assertEquals(2, manager.getVideoLevel());
        String phone = phoneLog();
        assertTrue(phone, phone.contains("request home"));
        assertTrue(phone, phone.contains("request back"));
        assertTrue(phone, phone.contains("keyCode=" + KeyEvent.KEYCODE_VOLUME_UP));
        assertTrue(phone, phone.contains("clipboard len=2 text=hi"));
        assertTrue(phone, phone.contains("touch action=0"));
        manager.stop();
    }

    @Test
    public void pauseResumeAndNothingAfterStop() throws Exception {
        PlayMCISdkManager manager = started(view());
        manager.pause();
        manager.resume();
        String phone = phoneLog();
        assertTrue(phone, phone.contains("avTransReq 0"));
        assertTrue(phone, phone.contains("avTransReq 3"));
        manager.stop();
        assertEquals(-4, manager.setParams(CONNECT, "", 720, 1280, view(), new Recorder()));
        assertEquals(-3, manager.start());
        manager.release();
    }

    @Test
    public void aConfigListWithOneLevelReachesThePhoneInItsSlot() throws Exception {
        String low = CONNECT.replace("}]}]}", "}]}],\"appConfigList\":[{\"level\":\"low\",\"encodeType\":2,"
                + "\"width\":368,\"height\":656,\"maxFPS\":20,\"minFPS\":15,\"bitrate\":1024,\"GOP\":45}]}");
        PlayMCISdkManager manager = new PlayMCISdkManager(activity(), false);
        assertEquals(0, manager.setParams(low, "", 720, 1280, view(), new Recorder()));
        assertTrue(phoneLog(), phoneLog().contains("videoLevels count=1 [2 368x656 q=3"));
    }

    @Test
    public void aResolutionWithExtraSpacesStillConnects() {
        PlayMCISdkManager manager = new PlayMCISdkManager(activity(), false);
        assertEquals(0, manager.setParams(CONNECT.replace("720 X 1280", "720 X  1280"), "", 720, 1280, view(), new Recorder()));
    }

    @Test
    public void aRotationAfterTheViewIsDetachedIsIgnored() {
        MCISdkView view = view();
        Util.setForcePortrait(true);
        try {
            view.setVideoSize(720, 1280);
            activity().setContentView(new View(activity()));
            view.setVideoOrientation(0);
        } finally {
            Util.setForcePortrait(false);
        }
    }

    private PlayMCISdkManager started(MCISdkView view) {
        PlayMCISdkManager manager = new PlayMCISdkManager(activity(), false);
        manager.setParams(CONNECT, "", 720, 1280, view, new Recorder());
        manager.start();
        shadowOf(Looper.getMainLooper()).idle();
        return manager;
    }

    private Activity activity;

    private Activity activity() {
        if (activity == null) {
            activity = Robolectric.buildActivity(Activity.class).setup().get();
        }
        return activity;
    }

    private MCISdkView view() {
        MCISdkView view = new MCISdkView(activity());
        activity().setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    private String phoneLog() throws Exception {
        return new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
    }

    private class Recorder implements PlaySdkCallbackInterface {
        @Override public void onConnected() { events.add("connected"); }
        @Override public void onReconnecting(int howTime) { events.add("reconnecting " + howTime); }
        @Override public void onDisconnected(int errCode) { events.add("disconnected " + errCode); }
        @Override public void onTransparentMsg(int mode, int result, int type, String data, String bindSrv) { events.add("msg " + data); }
        @Override public void onControlVideo(int code, int value) { events.add("control " + code); }
        @Override public void onScreenRotation(int rotation) { events.add("rotation " + rotation); }
        @Override public void onSensorInput(int inputType, int state) { events.add("sensor " + inputType); }
        @Override public void onPlayInfo(String info) { events.add("info " + info); }
        @Override public void onVideoSizeChanged(int width, int height) { events.add("size " + width + "x" + height); }
        @Override public void onGameScreenshots(String name, byte[] bytes) { events.add("screenshot " + name); }
        @Override public void onRenderedFirstFrame(int width, int height) { events.add("firstFrame " + width + "x" + height); }
    }
}
