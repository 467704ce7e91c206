/*
 * Decides, on each launch, whether the user still has to pass the privacy and permission dialogs
 * before the embedded mini-program opens. Progress is kept in SPManager flags: privacy tips shown,
 * privacy granted, permissions requested, and the one-time analytics consent submit. On the first
 * run the privacy dialog leads into the permission-explanation dialog and then the system
 * permission request. Later runs go straight to startUniApp. Every branch, whether accepted or
 * denied, ends in startUniApp, which opens the mini-program and later closes this activity.
 */
package com.brilaza.vpmall;

import android.Manifest;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.brilaza.vpmall.app.VPApplication;
import com.brilaza.vpmall.databinding.ActivityMainBinding;
import com.brilaza.vpmall.dialog.PermissionTipsDialog;
import com.brilaza.vpmall.dialog.PrivacyTipsDialog;
import com.brilaza.vpmall.utils.ActivityWindowUtils;
import com.brilaza.vpmall.utils.SPManager;
import com.blankj.utilcode.util.PermissionUtils;
import com.umeng.commonsdk.UMConfigure;

import io.dcloud.feature.sdk.DCUniMPSDK;
import io.dcloud.feature.sdk.Interface.IDCUniMPAppSplashView;
import io.dcloud.feature.sdk.Interface.IUniMP;
import io.dcloud.feature.unimp.config.UniMPOpenConfiguration;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ActivityMainBinding.inflate(getLayoutInflater()).getRoot());

        ActivityWindowUtils.transparentStatusBar(this);
        Log.d("MainActivity", "onCreate .........isPrivacyTips  : "+SPManager.isPrivacyTips());

        if (!SPManager.isPrivacyTips()) {
            // The flag is saved before the dialog appears, so if the process dies while it is
            // open, the next launch skips the dialog and goes straight to startUniApp.
            SPManager.savePrivacyTips(true);
            showPrivacyDialog();
        } else {
            // 加载uniapp
            startUniApp();
        }
    }


    private void showPrivacyDialog() {
        PrivacyTipsDialog privacyTipsDialog = new PrivacyTipsDialog(this);
        // Denying still opens the mini-program, but the privacy-granted flag stays unset and
        // analytics full init is not called on this path.
        privacyTipsDialog.setDeniedRunnable(() -> {
            privacyTipsDialog.setTip();
            startUniApp();
        });

        privacyTipsDialog.show(() -> {
            // 同意
            privacyTipsDialog.setTip();
            SPManager.savePrivacyGranted(true);

            doNext();
        });
    }

    private void doNext() {
        // As with the privacy flag, this is stored before asking, so the explanation dialog
        // appears at most once even if it is never answered.
        if (!SPManager.isRequestPermissions()) {
            // 提示权限说明对话框
            SPManager.saveRequestPermissions(true);
            showPermissionTipsDialog();

        } else {
            //开启协议同意
            VPApplication.getInstance().initUMConfig();
            // 加载uniapp
            startUniApp();
        }
    }

    private void showPermissionTipsDialog() {
        PermissionTipsDialog permissionTipsDialog = new PermissionTipsDialog(this);
        // Declining the explanation skips the system permission request and the analytics init,
        // and opens the mini-program directly.
        permissionTipsDialog.setDeniedRunnable(() -> {
            permissionTipsDialog.setTip();
            // 加载uniapp
            startUniApp();
        });

        permissionTipsDialog.show(() -> {
            // 同意
            permissionTipsDialog.setTip();

            performRequest();
        });
    }

    private void performRequest() {
        // Both callbacks do the same thing, so the grant result changes only which permissions the
        // mini-program later has, not the startup flow.
        PermissionUtils
                .permission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_PHONE_STATE)
                .callback(new PermissionUtils.SimpleCallback() {
                    @Override
                    public void onGranted() {
                        //开启协议同意
                        VPApplication.getInstance().initUMConfig();

                        // 加载uniapp
                        startUniApp();
                    }

                    @Override
                    public void onDenied() {
                        //开启协议同意
                        VPApplication.getInstance().initUMConfig();
                        // 加载uniapp
                        startUniApp();
                    }
                }).request();

    }

    private void startUniApp() {
        // 仅首次提交隐私政策授权结果
        if(!SPManager.isEnableUMConfigSubmit()){
            SPManager.saveEnableUMConfigSubmit(true);
            Log.d("MainActivity", "initUMConfig ........ submitPolicyGrantResult......");
            UMConfigure.submitPolicyGrantResult(VPApplication.getInstance(), SPManager.isPrivacyGranted());
        }

        // This is a no-op if VPApplication already initialized the SDK at process start.
        VPApplication.getInstance().initSDK();


        // 打开应用
        IUniMP unimp = null;
        try {
            UniMPOpenConfiguration uniMPOpenConfiguration = new UniMPOpenConfiguration();
            // 设置用户自定义的splash view
            uniMPOpenConfiguration.splashClass = MySplashView.class;
            // If opening throws, unimp stays null, and the delayed check below never finishes this
            // activity.
            unimp = DCUniMPSDK.getInstance().openUniMP(this, "__UNI__EBBD2F8", uniMPOpenConfiguration);
        } catch (Exception e) {
            e.printStackTrace();
        }
        IUniMP finalUnimp = unimp;
        // After 2000 ms this activity finishes only if the mini-program reports that it is
        // running; otherwise MainActivity stays on screen.
        new Handler(Looper.getMainLooper()).postDelayed(()-> {
            if(finalUnimp != null && finalUnimp.isRunning()){
                finish();
            }

        }, 2000);
    }


    private void testCrash(){
        new Thread(() -> {
            try {
                Thread.sleep(20*1000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            throw new RuntimeException("测试崩溃。。。。");
        }).start();

    }



    /*
     *  自定义splash view实现IDCUniMPAppSplashView接口：
     * */
    public static class MySplashView implements IDCUniMPAppSplashView {

        // 保留splashView对象，关闭时移除
        private FrameLayout splashView;

        /**
         * Creates a FrameLayout with the guide image as its background and keeps it in the field,
         * so onCloseSplash removes this same view from the container.
         */
        @Override
        public View getSplashView(Context context, String appid, String appName, String extraData) {
            Log.d("MySplashView", "getSplashView .........");
            splashView = new FrameLayout(context);
            splashView.setBackgroundResource(R.mipmap.guide_1);

            return splashView;
        }

        @Override
        public void onCloseSplash(ViewGroup viewGroup) {
            // 关闭启动界面
            Log.d("MySplashView", "onCloseSplash .........");
            if(viewGroup != null){
                viewGroup.removeView(splashView);
            }

        }
    }



}
