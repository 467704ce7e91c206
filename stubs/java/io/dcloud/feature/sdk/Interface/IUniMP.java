package io.dcloud.feature.sdk.Interface;

/**
 * Stand-in of the DCloud uni-app host (not served): a mini-program opened by the host.
 */
public interface IUniMP {
    /** True while the mini-program's screen lives. */
    boolean isRunning();
}
