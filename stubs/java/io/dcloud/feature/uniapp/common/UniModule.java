package io.dcloud.feature.uniapp.common;

import android.content.Intent;
import android.util.Log;

import io.dcloud.feature.uniapp.UniSDKInstance;

/**
 * Stand-in of the DCloud uni-app host (not served): base of a native plug-in's module. The host
 * creates a module by its registered name, binds it to the mini-program screen through
 * mUniSDKInstance and passes that screen's activity results on to it.
 */
public class UniModule {

    public UniSDKInstance mUniSDKInstance;

    /** The base module keeps no results; subclasses take the ones they asked for. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("UniModule", getClass().getSimpleName() + " leaves result " + requestCode + "/" + resultCode);
    }
}
