/*
 * Process-wide static holder for an activity result (code and data Intent) and a viewport made of
 * a professional flag, an origin and a size. Readers get 0, null or false until the matching
 * setter runs, and each setter overwrites the previous values for every caller.
 */
package io.dcloud.uniplugin.utils;

import android.content.Intent;

public class ScreenCaptureApp {

    private static int sResultCode;
    private static Intent sResultData;
    private static boolean professional;
    private static int viewStartX;
    private static int viewStartY;
    private static int viewWidth;
    private static int viewHeight;

    public static void setResultData(int resultCode, Intent resultData) {
        sResultCode = resultCode;
        sResultData = resultData;
    }

    public static int getResultCode() {
        return sResultCode;
    }

    public static Intent getResultData() {
        return sResultData;
    }

    /**
     * All five viewport values are written together, so this class offers no way to update only
     * some of them.
     */
    public static void setViewPort(boolean isProfessional, int x, int y, int width, int height) {
        professional = isProfessional;
        viewStartX = x;
        viewStartY = y;
        viewWidth = width;
        viewHeight = height;
    }

    public static boolean isProfessional() {
        return professional;
    }

    public static int getViewStartX() {
        return viewStartX;
    }

    public static int getViewWidth() {
        return viewWidth;
    }

    public static int getViewStartY() {
        return viewStartY;
    }

    public static int getViewHeight() {
        return viewHeight;
    }
}
