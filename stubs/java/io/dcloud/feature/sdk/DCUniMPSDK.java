package io.dcloud.feature.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import io.dcloud.AppActivity;
import io.dcloud.feature.sdk.Interface.IUniMP;
import io.dcloud.feature.unimp.config.UniMPOpenConfiguration;

/**
 * Plain stand-in of the DCloud uni-app host SDK (not served; it runs the mini-program's
 * JavaScript, which can't be run here). It keeps its settings and opens the host's mini-program
 * screen, {@link AppActivity}, which shows the configured splash and then the mini-program.
 */
public class DCUniMPSDK {
    private static final DCUniMPSDK INSTANCE = new DCUniMPSDK();

    private Context context;
    private DCSDKInitConfig config;

    public static DCUniMPSDK getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context, DCSDKInitConfig config) {
        this.context = context.getApplicationContext();
        this.config = config;
    }

    /**
     * Opens the mini-program's screen; the returned IUniMP is running while that screen lives.
     */
    public IUniMP openUniMP(Context context, String appid, UniMPOpenConfiguration configuration) throws Exception {
        if (this.context == null) {
            throw new IllegalStateException("DCUniMPSDK is not initialized");
        }
        Intent intent = new Intent(context, AppActivity.class);
        intent.putExtra(AppActivity.EXTRA_APPID, appid);
        if (configuration != null && configuration.splashClass != null) {
            intent.putExtra(AppActivity.EXTRA_SPLASH_CLASS, configuration.splashClass.getName());
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        return () -> AppActivity.isRunning(appid);
    }
}
