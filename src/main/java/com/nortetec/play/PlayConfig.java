/*
 * Process-wide debug-tracing switch; volatile, so a change made on any thread is seen by the next
 * isEnabled read.
 */
package com.nortetec.play;

/**
 * Switches the SDK's debug tracing (see Trace). PlayManager turns it off for every new session.
 */
public final class PlayConfig {
    private static volatile boolean enabled = false;

    public static void setEnabled(boolean enabled) {
        PlayConfig.enabled = enabled;
    }

    static boolean isEnabled() {
        return enabled;
    }
}
