/*
 * Static window helpers that pass the activity on to the utility library's BarUtils.
 */
package com.brilaza.vpmall.utils;

import android.app.Activity;

import com.blankj.utilcode.util.BarUtils;

/**
 * Window helpers for the app's screens.
 */
public class ActivityWindowUtils {

    /**
     * Private, so the class is used only through its static methods.
     */
    private ActivityWindowUtils() {
    }

    /**
     * Lets the screen's content show through the status bar.
     */
    public static void transparentStatusBar(Activity activity) {
        BarUtils.transparentStatusBar(activity);
    }
}
