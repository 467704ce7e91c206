package io.dcloud.feature.uniapp;

import android.content.Context;

/**
 * Stand-in of the DCloud uni-app host (not served): the mini-program instance a module is bound
 * to; its context is the host's mini-program screen.
 */
public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
