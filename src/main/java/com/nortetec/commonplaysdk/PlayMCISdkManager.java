/*
 * Wraps one PlayManager session for the app and moves its events onto the main thread. setParams
 * stores the callback and gives PlayManager a new SessionListener. Each SDK event that listener
 * receives becomes an Event posted to the main looper, and it runs only if a callback is still set
 * when it runs. stop() and release() clear the callback before they call into PlayManager, so
 * events still queued are dropped. The listener also keeps the last video size, so the first-frame
 * event can report it.
 */
package com.nortetec.commonplaysdk;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.nortetec.play.MCISdkView;
import com.nortetec.play.PlayInitListener;
import com.nortetec.play.PlayManager;
import com.nortetec.play.PlaybackController;
import com.nortetec.play.SWPlayListener;
import com.nortetec.play.SWPlayer;

/**
 * One cloud-phone session for the app, over PlayManager. The session's events reach the
 * PlaySdkCallbackInterface on the main thread, and none after stop().
 */
public class PlayMCISdkManager {
    private final PlayManager playManager;
    /**
     * Bound to the main looper, so every posted Event runs on the main thread whichever SDK thread
     * raised it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because stop() and release() clear it on the caller's thread while posted runnables
     * read it on the main thread.
     */
    private volatile PlaySdkCallbackInterface callback;
    /**
     * Last size from onSizeChanged, written on the SDK's thread; it stays 0 until the first size
     * report.
     */
    private volatile int videoWidth = 0;
    private volatile int videoHeight = 0;

    /**
     * Loads the native library, the packaged libmci unless soPath names another file, and sets up
     * the SDK. The listener, if any, gets 0 or 10005 when the library cannot be loaded.
     */
    public static void init(Application application, String soPath, int pid, boolean isSWDecode, PlayInitListener listener) {
        // A null or empty soPath selects the packaged library; any other value is passed on as the
        // file to load.
        PlayManager.setUseLocalSo(TextUtils.isEmpty(soPath));
        PlayManager.init(application, soPath, pid, isSWDecode, listener, null, null, null, false, null);
    }

    /**
     * isSWDecode asks for soft decode; PlayManager also uses it when the device has no hardware
     * decoder.
     */
    public PlayMCISdkManager(Context context, boolean isSWDecode) {
        playManager = new PlayManager(context, isSWDecode);
    }

    /**
     * @return 0, -2 when connectParams do not parse (the callback then gets onDisconnected(20003)),
     * -4 after stop()
     */
    public int setParams(String connectParams, String sessionKey, int width, int height, MCISdkView view,
                         PlaySdkCallbackInterface callback) {
        // Stored before the session is set up, so events from the new listener, including the
        // onDisconnected for unparsable params, find it when they run.
        this.callback = callback;
        // A fresh SessionListener for each call; all of them share this manager's callback and
        // size fields.
        return playManager.setParams(connectParams, sessionKey, width, height, view, new SessionListener());
    }

    /**
     * @return 0 once connected, -3 after stop(), otherwise the player's error
     */
    public int start() {
        return playManager.start();
    }

    public void stop() {
        // Cleared first, so events posted while PlayManager stops, or still queued, find no
        // callback and are dropped.
        callback = null;
        playManager.stop();
    }

    public void release() {
        callback = null;
        playManager.release();
    }

    public void pause() {
        playManager.pause();
    }

    public void resume() {
        playManager.resume();
    }

    /**
     * @param action -1 (a press and release; home, back and menu as the phone's own requests),
     *               KeyEvent.ACTION_DOWN or KeyEvent.ACTION_UP
     */
    public void sendKeyEvent(int action, int keyCode) {
        playManager.sendKeyEvent(action, keyCode);
    }

    public void setVideoLevel(int level) {
        playManager.setVideoLevel(level);
    }

    public int getVideoLevel() {
        return playManager.getVideoLevel();
    }

    public void copyToRemote(byte[] data) {
        playManager.copyToRemote(data);
    }

    private void post(final Event event) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Read once into a local, because stop() can null the field between the check and
                // the call.
                PlaySdkCallbackInterface cb = callback;
                if (cb != null) {
                    event.deliver(cb);
                }
            }
        });
    }

    /**
     * A deferred call on the callback, so each listener method only states which callback method
     * to run.
     */
    private interface Event {
        void deliver(PlaySdkCallbackInterface cb);
    }

    private class SessionListener extends SWPlayListener {
        @Override
        public void onConnected() {
            post(cb -> cb.onConnected());
        }

        @Override
        public void onError(final int ret) {
            post(cb -> cb.onDisconnected(ret));
        }

        @Override
        public void onInfo(final String s) {
            post(cb -> cb.onPlayInfo(s));
        }

        @Override
        public void onScreenRotation(final int rotation) {
            post(cb -> cb.onScreenRotation(rotation));
        }

        @Override
        public void onSizeChanged(final int width, final int height) {
            // Kept so that onPlayerEvent can report the size together with the first frame.
            videoWidth = width;
            videoHeight = height;
            post(cb -> cb.onVideoSizeChanged(width, height));
        }

        @Override
        public void onPlayerEvent(SWPlayer player, int event) {
            if (event == PlaybackController.EVENT_RENDERED_FIRST_FRAME) {
                // The size is copied when the event arrives, not when the posted code runs; it is
                // 0 x 0 if no size was reported first.
                final int width = videoWidth;
                final int height = videoHeight;
                post(cb -> cb.onRenderedFirstFrame(width, height));
            }
        }
    }
}
