package io.dcloud.feature.uniapp;

import android.app.Application;

/**
 * Stand-in of the DCloud uni-app host (not served): the hook a native plug-in registers as its
 * "hooksClass" in assets/dcloud_uniplugins.json. {@link io.dcloud.feature.sdk.DCUniMPSDK} calls
 * onCreate when it initialises in the app's main process, onSubProcessCreate in any other.
 */
public interface UniAppHookProxy {

    void onCreate(Application application);

    void onSubProcessCreate(Application application);
}
