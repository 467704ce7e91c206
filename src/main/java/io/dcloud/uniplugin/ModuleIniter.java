/*
 * Keeps the Application in a static field for later lookup, and does one-time setup of preferences
 * and the play SDK on demand from activities. The uni-app hook's onCreate only stores the
 * application.
 */
package io.dcloud.uniplugin;

import android.app.Application;
import android.util.Log;

import com.nortetec.commonplaysdk.PlayMCISdkManager;

import io.dcloud.feature.uniapp.UniAppHookProxy;

public class ModuleIniter implements UniAppHookProxy {

    private static Application mApplication;

    private static boolean isInit = false;

    private static void log(String msg){
        Log.d("ModuleIniter",msg);
    }
    public static void initMICSDK(Application application){
        log("initMICSDK ........ isInit :"+isInit);
        // The static flag limits setup to one run per process; preferences are set up before the
        // SDK, and the application is stored last.
        if(!isInit){
            SPUtils.initSp(application);
            PlayMCISdkManager.init(application, null, 1, true,null);
            isInit = true;
            ModuleIniter.initApplication(application);
        }
    }

    @Override
    public void onCreate(Application application) {
        ModuleIniter.initApplication(application);
    }

    @Override
    public void onSubProcessCreate(Application application) {

    }

    public static void initApplication(Application application){
        mApplication = application;
    }

    public static Application getApplication(){
        return mApplication;
    }
}
