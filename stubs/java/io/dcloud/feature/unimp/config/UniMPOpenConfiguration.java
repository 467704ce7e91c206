package io.dcloud.feature.unimp.config;

/**
 * Stand-in of the DCloud uni-app host (not served): how a mini-program is opened.
 */
public class UniMPOpenConfiguration {
    /** An IDCUniMPAppSplashView class, created by the host when the mini-program opens. */
    public Class splashClass;
}
