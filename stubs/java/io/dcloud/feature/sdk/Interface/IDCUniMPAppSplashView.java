package io.dcloud.feature.sdk.Interface;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in of the DCloud uni-app host (not served): a splash shown while a mini-program starts.
 */
public interface IDCUniMPAppSplashView {
    View getSplashView(Context context, String appid, String appName, String extraData);

    void onCloseSplash(ViewGroup viewGroup);
}
