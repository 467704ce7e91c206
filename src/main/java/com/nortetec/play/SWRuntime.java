/*
 * Holds SDK-wide state in one eagerly created instance. init stores the Application in
 * Util.sApplication and the pid as the user id, and player ids come from an atomic counter.
 */
package com.nortetec.play;

import android.app.Application;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Process-wide state of the SDK, set up once the native library is loaded.
 */
public final class SWRuntime {
    private static final SWRuntime instance = new SWRuntime();

    /**
     * Atomic, so players created on different threads never share an id; the first id handed out
     * is 1.
     */
    private final AtomicInteger playerIds = new AtomicInteger(0);
    /**
     * Stays "0" until init runs.
     */
    private volatile String userId = "0";

    public static SWRuntime getInstance() {
        return instance;
    }

    /**
     * Keeps the Application for the SDK (Util.sApplication) and pid as the user id of error
     * reports.
     */
    public void init(Application application, String soPath, int pid, Boolean isSWDecode, String filePath) {
        Util.sApplication = application;
        // Only the Application and the pid are kept; the other arguments are only written to the
        // log.
        userId = String.valueOf(pid);
        SWLog.logMessage("runtime init, so: " + soPath + ", pid: " + pid + ", isSWDecode: " + isSWDecode + ", log: " + filePath);
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Ids for players, from 1 up, since a display's client id 0 means "none".
     */
    int nextPlayerId() {
        return playerIds.incrementAndGet();
    }
}
