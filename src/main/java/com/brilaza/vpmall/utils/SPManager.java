/*
 * Static accessors for four privacy-related boolean flags kept in one named SharedPreferences
 * file. Each getter returns false when its key has never been written.
 */
package com.brilaza.vpmall.utils;

import com.blankj.utilcode.util.SPUtils;

public class SPManager {

    private SPManager() {
    }

    /**
     * Looked up on every call; every key lives in this same store.
     */
    private static SPUtils getSP() {
        return SPUtils.getInstance("privacy");
    }

    public static void savePrivacyTips(boolean isTips) {
        // The final true makes SPUtils commit synchronously, so the value is stored before the
        // call returns.
        getSP().put("privacyTips", isTips, true);
    }

    public static boolean isPrivacyTips() {
        return getSP().getBoolean("privacyTips", false);
    }

    public static void savePrivacyGranted(boolean isGranted) {
        getSP().put("privacyGranted", isGranted, true);
    }

    public static boolean isPrivacyGranted() {
        return getSP().getBoolean("privacyGranted", false);
    }

    public static boolean isRequestPermissions() {
        return getSP().getBoolean("isRequestPermissions", false);
    }

    public static void saveRequestPermissions(boolean isRequest) {
        getSP().put("isRequestPermissions", isRequest, true);
    }

    public static boolean isEnableUMConfigSubmit() {
        return getSP().getBoolean("isEnableUMConfigSubmit", false);
    }

    public static void saveEnableUMConfigSubmit(boolean isEnable) {
        getSP().put("isEnableUMConfigSubmit", isEnable, true);
    }
}
