/*
 * Runs an activity's startup steps: sets device paths and both image loaders, reports a stats
 * event, passes the launch intent to acceptOnNewIntent, and builds the log tag from appId. It then
 * calls startInit with a callback that, when run, sets a ready flag and handles the same intent.
 */
package io.dcloud;

import android.os.Bundle;

import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.util.ImageLoaderUtil;
import io.dcloud.feature.internal.splash.SplashLauncher;

class InitTask implements Runnable {
    final AppActivity activity;
    final Bundle bundle;

    InitTask(AppActivity activity, Bundle bundle) {
        this.activity = activity;
        this.bundle = bundle;
    }

    @Override
    public void run() {
        DeviceInfo.initPath(activity.that);
        // 初始化ImageLoader
        ImageLoaderUtil.initImageLoader(activity.that);
        ImageLoaderUtil.initImageLoaderL(activity.that);
        StatsReporter.report(activity, null, "ba_pull", null);
        activity.acceptOnNewIntent(activity.getIntent());

        // The tag must be set here, before the Logger.d call below uses it.
        activity.logTag = "Main_Path_" + activity.appId;
        SplashLauncher.mark("Main_App");
        Logger.d(activity.logTag, "onCreate appid=" + activity.appId);

        activity.startInit(new InitCallback());
    }

    class InitCallback implements Runnable {

        @Override
        public void run() {
            // Static, so the flag is shared by all AppActivity instances; it is set before
            // handleIntent runs.
            AppActivity.modulesReady = true;
            activity.handleIntent(activity.getIntent());
        }
    }
}
