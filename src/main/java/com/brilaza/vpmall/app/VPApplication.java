/*
 * Application subclass that stores itself in a static field during onCreate, which MainActivity
 * then reaches through getInstance. At startup it always pre-initializes UMConfigure. Full
 * analytics init runs here only if privacy was granted earlier. The mini-program SDK starts here
 * only if write-storage permission is already granted. Otherwise MainActivity calls initUMConfig
 * and initSDK later.
 */
package com.brilaza.vpmall.app;

import android.Manifest;
import android.app.Application;
import android.util.Log;

import com.brilaza.vpmall.BuildConfig;
import com.brilaza.vpmall.utils.SPManager;
import com.blankj.utilcode.util.PermissionUtils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import io.dcloud.common.util.RuningAcitvityUtil;
import io.dcloud.feature.sdk.DCSDKInitConfig;
import io.dcloud.feature.sdk.DCUniMPSDK;
import io.dcloud.feature.sdk.MenuActionSheetItem;

import java.util.ArrayList;

public class VPApplication extends Application {

    private static VPApplication instance;
    /**
     * Set before the SDK initialize call, so calls from onCreate and from MainActivity initialize
     * it once per process.
     */
    private boolean isInitSdk = false;

    /**
     * Returns null until onCreate has run.
     */
    public static VPApplication getInstance() {
        return instance;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // 初始化友盟
        initUmeng();


        // uni
        if(PermissionUtils.isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
            initSDK();
            RuningAcitvityUtil.getAppName(getBaseContext()).contains("unimp");
        }

    }


    public void initSDK() {
        if(isInitSdk){
            return;
        }
        isInitSdk = true;

        ArrayList<MenuActionSheetItem> items = new ArrayList<MenuActionSheetItem>();
        // Turns off the capsule, background running and relaunch from recents, and passes an empty
        // menu item list.
        DCSDKInitConfig initConfig = new DCSDKInitConfig.Builder()
                .setCapsule(false)
                .setEnableBackground(false)
                .setUniMPFromRecents(false)
                .setMenuDefFontSize("16px")
                .setMenuDefFontColor("#ff00ff")
                .setMenuDefFontWeight("normal")
                .setMenuActionSheetItems(items)
                .build();
        //SDK初始化
        DCUniMPSDK.getInstance().initialize(this, initConfig);
    }



    private void initUmeng(){
        UMConfigure.setLogEnabled(true);


        //初始化组件化基础库, 统计SDK/推送SDK/分享SDK都必须调用此初始化接口
        UMConfigure.preInit(this, "YOUR_UMENG_APP_KEY", BuildConfig.BUILD_TYPE);


        // preInit always runs. Full init waits until the user has agreed to the privacy policy; on
        // the first run MainActivity calls initUMConfig instead.
        if(SPManager.isPrivacyGranted()){
            initUMConfig();
        }
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
    }


    /**
     * Has no guard, so each call runs UMConfigure.init again.
     */
    public void initUMConfig(){
        Log.d("VPApplication", "initUMConfig ........ ");

        //第一个参数是上下文，第二个参数是AppKey，第三个是Channel
        UMConfigure.init(this, "YOUR_UMENG_APP_KEY", BuildConfig.BUILD_TYPE, UMConfigure.DEVICE_TYPE_PHONE,null);
    }

}
