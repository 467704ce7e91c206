/*
 * Times setup steps and marks per-frame work for debugging, and does nothing while PlayConfig is
 * off. Each thread keeps its own step name and start time in ThreadLocals, so begin and end must
 * run on the same thread. end logs the duration and then clears both values.
 */
package com.nortetec.play;

/**
 * Debug tracing, active only while PlayConfig is enabled. begin/end time one setup step and write
 * its duration to the SDK log; beginSection/endSection mark per-frame work in the system trace.
 * Steps and sections are not nested.
 */
final class Trace {
    private static final ThreadLocal<String> stepName = new ThreadLocal<>();
    private static final ThreadLocal<Long> stepStart = new ThreadLocal<>();

    static void begin(String name) {
        if (PlayConfig.isEnabled()) {
            stepName.set(name);
            // Example: a begin at 1000 ms and an end at 1250 ms logs "<name> took 250 ms".
            stepStart.set(System.currentTimeMillis());
        }
    }

    static void end() {
        // An end with no matching begin, or one begun while tracing was off, finds no start and
        // logs nothing.
        Long start = stepStart.get();
        if (PlayConfig.isEnabled() && start != null) {
            SWLog.logInfo("Trace-j", stepName.get() + " took " + (System.currentTimeMillis() - start) + " ms");
        }
        // Cleared even when tracing is off, so a later end cannot pick up a stale start.
        stepStart.remove();
        stepName.remove();
    }

    static void beginSection(String name) {
        if (PlayConfig.isEnabled()) {
            // android.os.Trace requires endSection to be called on the same thread as
            // beginSection.
            android.os.Trace.beginSection(name);
        }
    }

    static void endSection() {
        if (PlayConfig.isEnabled()) {
            android.os.Trace.endSection();
        }
    }
}
