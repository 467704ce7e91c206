/*
 * Runs a full-screen remote-control screen that streams one or more remote phones, each through
 * its own PlayMCISdkManager rendering into a CMCISdkView stacked inside sdkViewParent. onCreate
 * collects the connection strings, pad codes and phone ids, then startController builds one view
 * per string and starts a session for each. Only the session with callback index 0 drives the
 * shared UI: loading, rotation, latency stats, first-frame setup and disconnect dialogs. The other
 * sessions are paused once they render. Buttons, the clipboard panel and the video-level picker
 * send the same command to every live manager. Reconnects go through restartCtrl, and every exit
 * goes through endPage, which sets the result before finishing.
 */
package io.dcloud.uniplugin;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.ClipboardUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.blankj.utilcode.util.TouchUtils;
import com.blankj.utilcode.util.Utils;
import com.nortetec.commonplaysdk.PlayMCISdkManager;
import com.nortetec.commonplaysdk.PlaySdkCallbackInterface;
import com.nortetec.play.MCISdkView;

import io.dcloud.uniplugin.entity.CommandResult;
import io.dcloud.uniplugin.entity.PhoneInfo;
import io.dcloud.uniplugin.entity.RestartRemotePlayParams;
import io.dcloud.uniplugin.entity.RestartRemotePlayResult;
import io.dcloud.uniplugin.manager.CacheManager;
import io.dcloud.uniplugin.upload.UploadFileActivity;
import io.dcloud.uniplugin.utils.InterfaceFactory;
import io.dcloud.uniplugin.utils.OnResultListener;
import io.dcloud.uniplugin.utils.ScreenCaptureApp;
import io.dcloud.uniplugin.utils.ScreenCaptureService;
import io.dcloud.uniplugin.widget.CMCISdkView;
import io.dcloud.uniplugin.widget.ConnectingDialog;
import io.dcloud.uniplugin.widget.PhoneListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import uni.dcloud.io.uniplugin_module.R;

/**
 * The activity's fields act as shared state between the UI handlers and the SDK callbacks. The
 * three string lists are matched by index, session i uses sdkViewList.get(i) and callback index i,
 * and mSDKManagerList holds only the sessions that started successfully.
 */
public class NativePageActivity extends AppCompatActivity
        implements CacheManager.OnPhoneInfoLoadedListener {

    /**
     * Intent extra keys. With KEY_USE_CACHE true, the three lists come from CacheManager instead
     * of the KEY_PAD_CODE, KEY_PHONE_ID and KEY_CONNECT_PARAMS array extras. KEY_PAD_CODE and
     * KEY_GROUP_ID are also forwarded to UploadFileActivity.
     */
    public static final String KEY_USE_CACHE = "KEY_USE_CACHE";
    public static final String KEY_CONNECT_PARAMS = "KEY_CONNECT_PARAMS";
    public static final String KEY_PHONE_ID = "KEY_PHONE_ID";
    public static final String KEY_PAD_CODE = "KEY_PAD_CODE";
    public static final String KEY_GROUP_ID = "KEY_GROUP_ID";

    private final String TAG = NativePageActivity.class.getSimpleName();
    private TextView mTvFrameQualityDialog, mTvModeDefaultDialog, mTvWifiStatusDialog, mTvModeProfessionalDialog;
    private AlertDialog exitDialog;
    private ObjectAnimator mHideAnimator;
    /**
     * Pad codes of the controlled phones, in the same order as connectParamsList. Entry 0 serves
     * the single-phone features: copy, root, name lookup and the phone switcher.
     */
    private final ArrayList<String> preSelectPadCodeList = new ArrayList<>();
    /**
     * Phone ids matched by index to connectParamsList. refreshConnectInfo reads one id per
     * connection string, so this list needs at least as many entries as there are strings.
     */
    private final ArrayList<String> preSelectPhoneIdList = new ArrayList<>();
    /**
     * Replaced in onCreate by the KEY_GROUP_ID extra, which is null when the intent does not carry
     * it.
     */
    private String phoneGroupId = "0";
    private AlertDialog rebootDialog;
    private AlertDialog resetDialog;
    private ConnectingDialog mLoadingDialog;
    /**
     * Labels indexed by a 0-based video level: index 0, 1 and 2 match the three level buttons.
     */
    private final String[] mVideoLevels = new String[] {"高清", "标清", "流畅"};
    private AlertDialog ctrlDialog;
    /**
     * Four slots, but startController fills only indexes 0 to 2, so every loop over these arrays
     * skips null entries.
     */
    private final TextView[] mVideoViews = new TextView[4];
    private final TextView[] mVideoViewsLand = new TextView[4];
    private AlertDialog errorDialog;
    private TextView mTvPadCode;
    private TextView mTvVideoLevel, mTvWifiStatus;
    /**
     * Saved video level, stored 1-based as button index plus one. It is compared with the SDK's
     * level on the first frame and used as mVideoViews[mVideoLevel - 1].
     */
    private int mVideoLevel = 1;
    /**
     * Main-thread handler for every delayed task in this screen. finish and onDestroy clear all of
     * its pending callbacks, so leaving the page cancels scheduled reconnects and label refreshes.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private ObjectAnimator floatViewAnimator;
    private boolean isProfessional = true; //专业版本还是普通版本
    private boolean isAlwaysShowBottomBar = false;
    /**
     * One connection string per session. Its size also decides single-phone versus multi-phone
     * behaviour: the switcher, how the loading view is shown and the SDK manager flag.
     */
    private final ArrayList<String> connectParamsList = new ArrayList<>();
    /**
     * Holds only the managers whose setParams and start both returned 0. When a session fails to
     * start, indexes here stop matching connectParamsList indexes. Being empty after startup means
     * nothing connected.
     */
    private final List<PlayMCISdkManager> mSDKManagerList = new ArrayList<>();
    private FrameLayout sdkViewParent;
    private ImageView imgConnect, preView, nextView;
    /**
     * Registered app-wide in onCreate and removed in onDestroy. It finishes this page as soon as
     * any activity pauses or stops while the app is no longer in the foreground, so streaming
     * never continues in the background.
     */
    private final Utils.ActivityLifecycleCallbacks callback = new Utils.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityPaused(Activity activity) {
            log("onActivityPaused ....... " + activity + " , AppUtils.isAppForeground():" + AppUtils.isAppForeground());
            // The isFinishing check keeps a second finish from running while the page is already
            // closing, because both the pause and stop callbacks can fire for the same transition.
            if (!AppUtils.isAppForeground() && !NativePageActivity.this.isFinishing()) {
                finish();
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            super.onActivityStopped(activity);
            log("onActivityStopped ....... " + activity + " , AppUtils.isAppForeground():" + AppUtils.isAppForeground());
            if (!AppUtils.isAppForeground() && !NativePageActivity.this.isFinishing()) {
                finish();
            }
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            super.onActivityDestroyed(activity);
            log("onActivityDestroyed ....... " + activity + " , AppUtils.isAppForeground():" + AppUtils.isAppForeground());
        }
    };
    /**
     * Render views, one per connection string, created once in startController. Reconnects and
     * phone switches reuse them by index instead of creating new ones.
     */
    private List<CMCISdkView> sdkViewList = new ArrayList<>();
    private boolean isLandscape = false;
    /**
     * Message of the latest failed startCtrl attempt. It is shown only when no session at all is
     * running after a start pass.
     */
    private String firstErrorMsg = "";
    /**
     * Set by restartCtrl to block overlapping restarts. Cleared when a start fails, when the first
     * frame arrives (connectSuccess), when parameter download fails, and on the offline error
     * code.
     */
    private boolean isReConnecting = false;
    /**
     * Keeps hideConnectImgAnimation from stacking fade animators. It is set before the animation
     * is posted and cleared when the animation ends.
     */
    private boolean isHiding = false;
    private ProgressDialog mWaitingDialog = null;
    /**
     * True once the page leaves through endPage or onDestroy. onPause then skips pausing sessions
     * that finish is about to release, and onDestroy does not report an abnormal exit with -2.
     */
    private boolean isNormalExit = false;
    private static final int REQUEST_SCREEN_CAPTURE = 100;
    /**
     * Fresh connection strings gathered one at a time by refreshConnectInfo. downloadParamIdx is
     * the next phone-id index to fetch; both are reset by restartCtrl(true).
     */
    private final ArrayList<String> downloadConnectParamsList = new ArrayList<>();
    private int downloadParamIdx = 0;
    /**
     * Number of clipboard rows shown, read from preferences on each showClipDialog. It is raised
     * one at a time by the add button, and the button hides once the count reaches 8.
     */
    private int maxShowCopyItem = 3;
    private AlertDialog mClipDialog;
    /**
     * Eight clipboard slots kept in memory and saved under preference keys "clip_0" to "clip_7".
     * Empty strings mark unused slots.
     */
    private final String[] clipContent = new String[8];

    /**
     * Startup order matters: the window flags come first, then the content view, then the SDK
     * initialisation. The connection lists must be filled before startController, because it
     * creates one view and one session per entry.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //去掉窗口标题
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //隐藏状态栏
        //定义全屏参数
        int flag = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        //设置当前窗体为全屏显示
        getWindow().setFlags(flag, flag);
        // requestWindowFeature must run before the content view is set, which is why the title and
        // fullscreen flags are applied above super.onCreate and setContentView.
        super.onCreate(savedInstanceState);
        fullScreen(this);
        setContentView(R.layout.activity_video_play);
        ModuleIniter.initMICSDK(this.getApplication());
        isNormalExit = false;
        // The loading dialog shows immediately. It is hidden by the first-frame or play-info
        // callbacks of session 0, or by an error dialog.
        showLoading(0);
        phoneGroupId = getIntent().getStringExtra(KEY_GROUP_ID);
        // The listener is registered before the refresh so that the resulting onPhoneListLoaded
        // call updates the root labels on this page.
        CacheManager.getInstance().setOnPhoneInfoLoadedListener(this);
        CacheManager.getInstance().refreshPhoneList();
        if (getIntent().getBooleanExtra(KEY_USE_CACHE, false)) {
            preSelectPadCodeList.addAll(CacheManager.getInstance().getPadCodeList());
            preSelectPhoneIdList.addAll(CacheManager.getInstance().getPhoneIdList());
            connectParamsList.addAll(CacheManager.getInstance().getConnectParamsList());
        } else {
            ArrayList<String> padCodeList = getIntent().getStringArrayListExtra(KEY_PAD_CODE);
            if (padCodeList != null) {
                preSelectPadCodeList.addAll(padCodeList);
            }
            ArrayList<String> phoneIdList = getIntent().getStringArrayListExtra(KEY_PHONE_ID);
            if (phoneIdList != null) {
                preSelectPhoneIdList.addAll(phoneIdList);
            }
            ArrayList<String> paramsList = getIntent().getStringArrayListExtra(KEY_CONNECT_PARAMS);
            if (paramsList != null && !paramsList.isEmpty()) {
                connectParamsList.addAll(paramsList);
            }
        }
        // Each preference is read in its own try block, so if one read throws, that field keeps
        // its default (level 1, professional, bottom bar hidden) and the others still load.
        try {
            this.mVideoLevel = SPUtils.getVideoLevel();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            this.isProfessional = SPUtils.isProfessional();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            this.isAlwaysShowBottomBar = SPUtils.isAlwaysShowBottomBar();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Paired with TestModule.unlockControll in onDestroy.
        TestModule.lockControllRemovePending();
        // Builds the views and starts all sessions. It may end the page right away through
        // showError or endPage(-1) when no session starts.
        startController();
        ActivityUtils.addActivityLifecycleCallbacks(this.callback);
    }

    /**
     * 全面屏适配
     */
    private void fullScreen(Activity activity) {
        //android 4.4及以上
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // On Lollipop and later, content is laid out under a transparent status bar. KitKat
            // only gets a translucent status bar flag, and older versions keep just the fullscreen
            // flag set in onCreate.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                //5.0及以上
                View decorView = activity.getWindow().getDecorView();
                int option =
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
                decorView.setSystemUiVisibility(option);
                activity.getWindow()
                        .addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
            } else {
                //4.4到5.0
                Window window = activity.getWindow();
                WindowManager.LayoutParams attributes = window.getAttributes();
                int flagTranslucentStatus = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
                attributes.flags |= flagTranslucentStatus;
                window.setAttributes(attributes);
            }
        }
    }

    /**
     * Wires every control. Buttons with the "_land" suffix forward to their portrait twin with
     * performClick, so each action has one handler for both orientations. The "_dialog" variants
     * also close the ll_dialog panel after acting.
     */
    private void initAction() {
        findViewById(R.id.tvCopy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the first pad code is copied, even when several phones are controlled;
                // nothing happens when the list is empty.
                if (!preSelectPadCodeList.isEmpty()) {
                    ClipboardUtils.copyText(preSelectPadCodeList.get(0));
                    ToastUtils.showLong("云号已复制到剪贴板");
                }
            }
        });
        findViewById(R.id.iv_close_dialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(false);
            }
        });
        findViewById(R.id.iv_close_dialog_land).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.iv_close_dialog).performClick();
            }
        });
        findViewById(R.id.tv_mode_default).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProfessions(false);
                saveMode();
                showDialog(false);
            }
        });
        findViewById(R.id.tv_mode_default_land).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.tv_mode_default).performClick();
            }
        });
        // Sends key code 139 with first argument -1 to every live session. With no sessions the
        // tap does nothing.
        findViewById(R.id.iv_switch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mSDKManagerList.isEmpty()) {
                    for (PlayMCISdkManager sdkManager : mSDKManagerList) {
                        sdkManager.sendKeyEvent(-1, 139);
                    }
                }
            }
        });
        // Same key as iv_switch, and it also closes the dialog panel. The home, back and volume
        // buttons below follow this pattern with codes 172, 158, 115 and 114.
        findViewById(R.id.iv_switch_dialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mSDKManagerList.isEmpty()) {
                    for (PlayMCISdkManager sdkManager : mSDKManagerList) {
                        sdkManager.sendKeyEvent(-1, 139);
                    }
                }
                showDialog(false);
            }
        });
        findViewById(R.id.iv_switch_dialog_land).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.iv_switch_dialog).performClick();
            }
        });
        findViewById(R.id.iv_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mSDKManagerList.isEmpty()) {
                    for (PlayMCISdkManager sdkManager : mSDKManagerList) {
                        sdkManager.sendKeyEvent(-1, 172);
                    }
                }
            }
        });
        findViewById(R.id.iv_home_dialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mSDKManagerList.isEmpty()) {
                    for (PlayMCISdkManager sdkManager : mSDKManagerList) {
                        sdkManager.sendKeyEvent(-1, 172);
                    }
                }
                showDialog(false);
            }
        });
        findViewById(R.id.iv_home_dialog_land).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.iv_home_dialog).performClick();
            }
        });
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mSDKManagerList.isEmpty()) {
                    for (PlayMCISdkManager sdkManager : mSDKManagerList) {
                        sdkManager.sendKeyEvent(-1, 158);
                    }
                }
            }
        });
        findViewById(R.id.iv_back_dialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mSDKManagerList.isEmpty()) {
                    for (PlayMCISdkManager sdkManager : mSDKManagerList) {
                        sdkManager.sendKeyEvent(-1, 158);
                    }
                }
                showDialog(false);
            }
        });
        findViewById(R.id.iv_back_dialog_land).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.iv_back_dialog).performClick();
            }
        });
        findViewById(R.id.iv_vol_resume).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mSDKManagerList.isEmpty()) {
                    for (PlayMCISdkManager sdkManager : mSDKManagerList) {
                        sdkManager.sendKeyEvent(-1, 115);
                    }
                }
            }
        });
        findViewById(R.id.iv_vol_resume_land).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.iv_vol_resume).performClick();
            }
        });
        findViewById(R.id.iv_vol_resume_dialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mSDKManagerList.isEmpty()) {
                    for (PlayMCISdkManager sdkManager : mSDKManagerList) {
                        sdkManager.sendKeyEvent(-1, 115);
                    }
                }
                showDialog(false);
            }
        });
        findViewById(R.id.iv_vol_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mSDKManagerList.isEmpty()) {
                    for (PlayMCISdkManager sdkManager : mSDKManagerList) {
                        sdkManager.sendKeyEvent(-1, 114);
                    }
                }
            }
        });
        findViewById(R.id.iv_vol_close_land).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.iv_vol_close).performClick();
            }
        });
        findViewById(R.id.iv_vol_close_dialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mSDKManagerList.isEmpty()) {
                    for (PlayMCISdkManager sdkManager : mSDKManagerList) {
                        sdkManager.sendKeyEvent(-1, 114);
                    }
                }
                showDialog(false);
            }
        });
        // Mode buttons apply the mode to the layout, persist it, then close the panel. The mode is
        // read back from preferences on the next onCreate.
        findViewById(R.id.tv_mode_default_dialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProfessions(false);
                saveMode();
                showDialog(false);
            }
        });
        findViewById(R.id.tv_mode_professional_dialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProfessions(true);
                saveMode();
                showDialog(false);
            }
        });
        findViewById(R.id.ll_clip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showClipDialog();
            }
        });
        findViewById(R.id.ll_clip_land).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.ll_clip).performClick();
            }
        });
        findViewById(R.id.iv_clip_dialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showClipDialog();
                showDialog(false);
            }
        });
        findViewById(R.id.iv_clip_dialog_land).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.iv_clip_dialog).performClick();
            }
        });
        findViewById(R.id.ll_file_upload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoUploadFile();
            }
        });
        findViewById(R.id.iv_upload_dialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoUploadFile();
                showDialog(false);
            }
        });
        findViewById(R.id.iv_upload_dialog_land).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.iv_upload_dialog).performClick();
            }
        });
        // Actions in the ll_dialog_more panel close that panel instead of ll_dialog.
        findViewById(R.id.iv_reboot_dialog_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRebootDialog();
                showMoreDialog(false);
            }
        });
        findViewById(R.id.iv_reboot_dialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRebootDialog();
                showDialog(false);
            }
        });
        findViewById(R.id.iv_reboot_dialog_land).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.iv_reboot_dialog).performClick();
            }
        });
        findViewById(R.id.iv_exit_dialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBack();
                showDialog(false);
            }
        });
        findViewById(R.id.ll_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBack();
            }
        });
        findViewById(R.id.iv_exit_dialog_land).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.iv_exit_dialog).performClick();
            }
        });
        // Both root buttons toggle root state for the first pad code, based on the cached phone
        // info at the moment of the tap.
        findViewById(R.id.iv_root_dialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performRoot();
            }
        });
        findViewById(R.id.iv_root_dialog_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performRoot();
            }
        });
        findViewById(R.id.iv_reset_dialog_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showResetDialog();
                showMoreDialog(false);
            }
        });
        // Checks sdkViewList, not mSDKManagerList, so capture is offered whenever views exist,
        // even if their sessions failed to start.
        findViewById(R.id.iv_capture_dialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!sdkViewList.isEmpty()) {
                    showDialog(false);
                    requestScreenCapture();
                } else {
                    ToastUtils.showLong("暂无可控设备");
                }
            }
        });
        findViewById(R.id.iv_capture_dialog_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!sdkViewList.isEmpty()) {
                    showMoreDialog(false);
                    requestScreenCapture();
                } else {
                    ToastUtils.showLong("暂无可控设备");
                }
            }
        });
        findViewById(R.id.iv_reset_dialog_land).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.iv_reset_dialog).performClick();
            }
        });
        findViewById(R.id.iv_reset_dialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showResetDialog();
                showDialog(false);
            }
        });
        findViewById(R.id.ll_remote).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callRestartRemotePlay();
            }
        });
        // Float button and panel toggles are wired last, after all views have their handlers.
        initFloat();
    }

    /**
     * Asks the system for screen-capture consent. The answer arrives in onActivityResult under
     * REQUEST_SCREEN_CAPTURE.
     */
    private void requestScreenCapture() {
        MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        Intent intent = mediaProjectionManager.createScreenCaptureIntent();
        startActivityForResult(intent, REQUEST_SCREEN_CAPTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        log("onActivityResult ............ requestCode :" + requestCode + ", resultCode: " + resultCode);
        // On consent, the capture viewport is computed from sdkViewParent's on-screen position and
        // size. The consent result is stored, and then the capture service is started.
        if (requestCode == REQUEST_SCREEN_CAPTURE) {
            if (resultCode == RESULT_OK) {
                View scrollView = findViewById(R.id.scrollView);
                int sWidth = scrollView.getMeasuredWidth();
                int vWidth = sdkViewParent.getMeasuredWidth();
                int vHeight = sdkViewParent.getMeasuredHeight();
                int[] out = new int[2];
                int[] sOut = new int[2];
                sdkViewParent.getLocationInWindow(out);
                sdkViewParent.getLocationOnScreen(sOut);
                log("onActivityResult  getLocationInWindow............ out[0] :" + out[0] + ", out[1]: " + out[1] + ", sOut[0]: " + sOut[0] + ", sOut[1]: " + sOut[1] + ", sWidth:" + sWidth + ", vWidth:" + vWidth + ", vHeight:" + vHeight + ", w:" + sdkViewParent.getWidth() + ", h :" + sdkViewParent.getHeight());
                // Professional mode insets the viewport by fixed dimensions. For example, at
                // density 3 (dp4 = 12, dp10 = 30, dp20 = 60, dp40 = 120) with a 1080x1920 parent
                // at screen y 0, it gives x 30, y -12, width 1020 and height 1920 - 120 - 12 =
                // 1788.
                if (isProfessional) {
                    ScreenCaptureApp.setViewPort(
                            isProfessional,
                            getResources().getDimensionPixelSize(R.dimen.dp10),
                            sOut[1] - getResources().getDimensionPixelSize(R.dimen.dp4),
                            sdkViewParent.getWidth() - getResources().getDimensionPixelSize(R.dimen.dp20),
                            sdkViewParent.getHeight() - getResources().getDimensionPixelSize(R.dimen.dp40) - getResources().getDimensionPixelSize(R.dimen.dp4));
                } else {
                    // Default mode captures the parent exactly, using its screen position and full
                    // width and height.
                    ScreenCaptureApp.setViewPort(
                            isProfessional,
                            sOut[0],
                            sOut[1],
                            sdkViewParent.getWidth(),
                            sdkViewParent.getHeight());
                }
                // The consent result is handed over before startCaptureService posts the service
                // start, so the data is in place when the service starts 100 ms later.
                ScreenCaptureApp.setResultData(resultCode, data);
                startCaptureService();
            } else {
                Toast.makeText(this, "屏幕捕获权限被拒绝", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Starts the capture service as a foreground service after a 100 ms delay.
     */
    private void startCaptureService() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent service = new Intent(NativePageActivity.this, ScreenCaptureService.class);
                startForegroundService(service);
            }
        }, 100);
        // In default mode the float button is made invisible for one second, then shown again.
        if (!this.isProfessional) {
            findViewById(R.id.float_view).setVisibility(View.INVISIBLE);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.float_view).setVisibility(View.VISIBLE);
                }
            }, 1000);
        }
    }

    /**
     * Only ROTATION_90 counts as landscape; every other value, including 180 and 270, gives the
     * portrait layout.
     */
    private void showLand(int rotation) {
        if (rotation == Surface.ROTATION_90) {
            isLandscape = true;
        } else {
            isLandscape = false;
        }
        if (isLandscape) {
            findViewById(R.id.ll_per_top_ope_land).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_per_ope_por).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_frame_level_land).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_frame_level_por).setVisibility(View.GONE);
            findViewById(R.id.ll_btn_land).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_btn_por).setVisibility(View.GONE);
            findViewById(R.id.ll_close_land).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_close_por).setVisibility(View.GONE);
            findViewById(R.id.ll_bottom_bar_show_land).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_bottom_bar_show_por).setVisibility(View.GONE);
            // The dialog is a RotateLayout. In landscape it gets the container's size with width
            // and height swapped and is rotated 90 degrees, so it fills the screen sideways. For
            // example, a 1080x2340 container gives 2340x1080 layout params.
            RotateLayout layout = findViewById(R.id.ll_dialog);
            FrameLayout fl = findViewById(R.id.fl_content);
            // Posted to the container so its measured size is read after layout, not as 0 during
            // the first pass.
            fl.post(new Runnable() {
                @Override
                public void run() {
                    int width = fl.getMeasuredWidth();
                    int height = fl.getMeasuredHeight();
                    log("isLandscape width :" + width + ", height :" + height);
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(height, width);
                    params.gravity = Gravity.CENTER;
                    layout.setLayoutParams(params);
                    layout.rotate(90);
                }
            });
        } else {
            findViewById(R.id.ll_per_top_ope_land).setVisibility(View.GONE);
            findViewById(R.id.ll_per_ope_por).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_frame_level_land).setVisibility(View.GONE);
            findViewById(R.id.ll_frame_level_por).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_btn_land).setVisibility(View.GONE);
            findViewById(R.id.ll_btn_por).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_close_land).setVisibility(View.GONE);
            findViewById(R.id.ll_close_por).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_bottom_bar_show_land).setVisibility(View.GONE);
            findViewById(R.id.ll_bottom_bar_show_por).setVisibility(View.VISIBLE);
            RotateLayout layout = findViewById(R.id.ll_dialog);
            FrameLayout fl = findViewById(R.id.fl_content);
            fl.post(new Runnable() {
                @Override
                public void run() {
                    int width = fl.getMeasuredWidth();
                    int height = fl.getMeasuredHeight();
                    log("not isLandscape width :" + width + ", height :" + height);
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
                    params.gravity = Gravity.CENTER;
                    layout.setLayoutParams(params);
                    layout.rotate(0);
                }
            });
        }
        // Runs on every rotation: it animates the float button to the new angle and installs a
        // fresh touch listener.
        attachFloatView();
    }

    /**
     * Opens the upload screen for the current pad codes and group id.
     */
    private void gotoUploadFile() {
        Intent intent = new Intent(this, UploadFileActivity.class);
        intent.putStringArrayListExtra(KEY_PAD_CODE, preSelectPadCodeList);
        intent.putExtra(KEY_GROUP_ID, phoneGroupId);
        startActivity(intent);
    }

    /**
     * Both the float button and ll_frame_quality open the ll_dialog panel; the more button and its
     * close button toggle ll_dialog_more.
     */
    private void initFloat() {
        View rootView = findViewById(R.id.float_view);
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(true);
            }
        });
        findViewById(R.id.ll_frame_quality).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(true);
            }
        });
        findViewById(R.id.ll_close_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMoreDialog(false);
            }
        });
        findViewById(R.id.ll_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMoreDialog(true);
            }
        });
    }

    /**
     * Rotates the float button to 90 degrees in landscape or 0 in portrait. It returns early when
     * the button is already at the target angle.
     */
    private void animFloatView() {
        final View floatView = findViewById(R.id.float_view);
        float rotation = floatView.getRotation();
        final float target = isLandscape ? 90 : 0;
        if (rotation == target) return;
        // After a 300 ms delay, any running rotation is cancelled and a 400 ms animation starts
        // from the angle read before the delay.
        floatView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (floatViewAnimator != null && floatViewAnimator.isRunning()) {
                    floatViewAnimator.cancel();
                }
                floatViewAnimator = ObjectAnimator.ofFloat(floatView, "rotation", rotation, target);
                floatViewAnimator.setDuration(400);
                floatViewAnimator.start();
            }
        }, 300);
    }

    /**
     * Makes the float button draggable. On release it snaps to the nearer horizontal edge of
     * fl_content.
     */
    private void attachFloatView() {
        animFloatView();
        final View view = findViewById(R.id.float_view);
        TouchUtils.setOnTouchListener(view, new TouchUtils.OnTouchUtilsListener() {
            private int viewWidth, viewHeight, rootViewWidth, rootViewHeight;
            private int statusBarHeight;

            // Sizes are cached on each press, so a drag uses the view and container sizes current
            // at its start.
            @Override
            public boolean onDown(View view, int x, int y, MotionEvent e) {
                viewWidth = view.getWidth();
                viewHeight = view.getHeight();
                final View rootView = findViewById(R.id.fl_content);
                rootViewWidth = rootView.getWidth();
                rootViewHeight = rootView.getHeight();
                statusBarHeight = getStatusBarHeight();
                return true;
            }

            // Reads the platform's status_bar_height dimension resource. Drag limits subtract it
            // along the axis the status bar shares in the current orientation.
            public int getStatusBarHeight() {
                Resources resources = getResources();
                int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
                int height = resources.getDimensionPixelSize(resourceId);
                return height;
            }

            // Clamps the new margins between 0 and the container size minus the button size. For
            // example, in portrait with container width 1080, button 150x150 and x + dx = 1010,
            // leftMargin = min(1010, 1080 - 150) = 930.
            @Override
            public boolean onMove(View view, int p, int x, int y, int dx, int dy, int totalX, int totalY, MotionEvent event) {
                Log.d(TAG, "onMove x:" + x + ",y :" + y + ",dx:" + dx + ",dy:" + dy + ",totalX:" + totalX + ",totalY:" + totalY);
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
                if (isLandscape) {
                    // Landscape limits subtract the status bar from the usable width and offset x
                    // by the button height. Portrait subtracts the status bar from the usable
                    // height instead.
                    params.leftMargin = Math.min(Math.max(0, x - viewHeight + dx), rootViewWidth - statusBarHeight - viewWidth);
                    params.topMargin = Math.min(Math.max(0, y - viewHeight + dy), rootViewHeight - viewHeight);
                } else {
                    params.leftMargin = Math.min(Math.max(0, x + dx), rootViewWidth - viewWidth);
                    params.topMargin = Math.min(Math.max(0, y - viewHeight + dy), rootViewHeight - statusBarHeight - viewHeight);
                }
                Log.d(TAG, "onMove params.leftMargin:" + params.leftMargin + ",params.topMargin :" + params.topMargin + ",rootViewHeight : " + rootViewHeight + ",viewHeight :" + viewHeight);
                view.setLayoutParams(params);
                return true;
            }

            // Each drag end snaps the button to a side.
            @Override
            public boolean onStop(View view, int p, int x, int y, int dx, int dy, int totalX, int totalY, MotionEvent event) {
                stick2HorizontalSide(view);
                return true;
            }

            // Compares the button's centre with the container's midpoint. For example, container
            // width 1080, button width 150 and leftMargin 600 give centre 675 > 540, so the target
            // is 1080 - 150 = 930 (minus the status bar in landscape); otherwise the target is 0.
            private void stick2HorizontalSide(final View view) {
                final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
                float left = (params.leftMargin + viewWidth / 2f);
                int target = 0;
                if (left > rootViewWidth / 2f) {
                    target = rootViewWidth - (isLandscape ? statusBarHeight : 0) - viewWidth;
                }
                // The animated value is applied through the update listener, which writes
                // leftMargin into the layout params every frame for 100 ms.
                ObjectAnimator animator = ObjectAnimator.ofInt(this, "leftMargin", params.leftMargin, target);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        params.leftMargin = (int) animator.getAnimatedValue();
                        view.setLayoutParams(params);
                    }
                });
                animator.setDuration(100);
                animator.start();
            }

            private void processScale(final View view, final boolean isDown) {
                float target = 1f;
                if (isDown) {
                    target = 0.9f;
                }
                view.animate().scaleX(target).scaleY(target)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                if (!isDown) {
                                    stick2HorizontalSide(view);
                                }
                            }
                        }).setDuration(100).start();
            }
        });
    }

    private void showClip() {
        try {
            ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            ClipData clipData = clipboardManager.getPrimaryClip();
            if (clipData.getItemCount() > 0) {
                ClipData.Item item = clipData.getItemAt(0);
                for (PlayMCISdkManager sdkManager : mSDKManagerList) {
                    sdkManager.copyToRemote(item.getText().toString().getBytes());
                }
            } else {
                Toast.makeText(this, "剪贴板是空的", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void callbackOpe(String ope) {
        JSONObject data = new JSONObject();
        data.put("ope", ope);
        TestModule.callbackOpe(data);
    }

    /**
     * Shows or hides the quick-control panel ll_dialog; almost every action closes it after
     * running.
     */
    private void showDialog(boolean isShow) {
        findViewById(R.id.ll_dialog).setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    private void showMoreDialog(boolean isShow) {
        findViewById(R.id.ll_dialog_more).setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    /**
     * Applies a mode to the layout. Professional shows the top, right and bottom bars and hides
     * the float button; default hides the top and right bars, shows the float button and shows the
     * bottom bar only when the user chose to always show it.
     */
    private void showProfessions(boolean isProfessional) {
        this.isProfessional = isProfessional;
        findViewById(R.id.ll_per_top).setVisibility(isProfessional ? View.VISIBLE : View.GONE);
        findViewById(R.id.ll_per_right).setVisibility(isProfessional ? View.VISIBLE : View.GONE);
        if (this.isProfessional) {
            findViewById(R.id.ll_per_bottom).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.ll_per_bottom).setVisibility(this.isAlwaysShowBottomBar ? View.VISIBLE : View.GONE);
        }
        // Highlights whichever mode option is active. It needs mTvModeDefaultDialog and
        // mTvModeProfessionalDialog, which startController looks up before calling this.
        if (isProfessional) {
            mTvModeDefaultDialog.setBackgroundResource(0);
            mTvModeDefaultDialog.setTextColor(Color.WHITE);
            findViewById(R.id.float_view).setVisibility(View.INVISIBLE);
            mTvModeProfessionalDialog.setTextColor(getResources().getColor(R.color.yellow));
            mTvModeProfessionalDialog.setBackgroundResource(R.drawable.bg_yellow_round);
        } else {
            findViewById(R.id.float_view).setVisibility(View.VISIBLE);
            mTvModeDefaultDialog.setTextColor(getResources().getColor(R.color.yellow));
            mTvModeDefaultDialog.setBackgroundResource(R.drawable.bg_yellow_round);
            mTvModeProfessionalDialog.setTextColor(Color.WHITE);
            mTvModeProfessionalDialog.setBackgroundResource(0);
        }
    }

    /**
     * Persists the current mode; onCreate reads it back on the next launch.
     */
    private void saveMode() {
        SPUtils.saveProfessional(this.isProfessional);
    }

    /**
     * Stores the level given by the caller, which addVideoViewClick passes as button index plus
     * one.
     */
    private void saveVideoLevel(int level) {
        this.mVideoLevel = level;
        SPUtils.saveVideoLevel(level);
    }

    /**
     * Looks up views first, because initPhoneSwitchAction, initAction and showProfessions use
     * them. It then builds one view per connection string and starts the sessions in the same
     * order.
     */
    private void startController() {
        mTvWifiStatus = findViewById(R.id.tv_wifi_status);
        mTvWifiStatusDialog = findViewById(R.id.tv_wifi_status_dialog);
        mTvVideoLevel = findViewById(R.id.tv_video_level);
        mTvFrameQualityDialog = findViewById(R.id.tv_frame_quality_dialog);
        mTvModeDefaultDialog = findViewById(R.id.tv_mode_default_dialog);
        mTvModeProfessionalDialog = findViewById(R.id.tv_mode_professional_dialog);
        mVideoViews[0] = findViewById(R.id.tv_level_1);
        mVideoViews[1] = findViewById(R.id.tv_level_2);
        mVideoViews[2] = findViewById(R.id.tv_level_3);
        mVideoViewsLand[0] = findViewById(R.id.tv_level_1_land);
        mVideoViewsLand[1] = findViewById(R.id.tv_level_2_land);
        mVideoViewsLand[2] = findViewById(R.id.tv_level_3_land);
        sdkViewParent = this.findViewById(R.id.sdkViewParent);
        imgConnect = this.findViewById(R.id.imgConnect);
        mTvPadCode = findViewById(R.id.tvPadCode);
        preView = findViewById(R.id.iv_pre);
        nextView = findViewById(R.id.iv_next);
        initPhoneSwitchAction();
        initAction();
        // Applies the loaded mode, and the layout starts in portrait until session 0 reports a
        // rotation.
        showProfessions(isProfessional);
        initShowBottomBarViewAction();
        showLand(Surface.ROTATION_0);
        CMCISdkView lastSdkView = null;
        for (int i = 0; i < connectParamsList.size(); i++) {
            CMCISdkView mciSdkView = new CMCISdkView(this);
            Log.d("CMCISdkView", "mciSdkView .... ： " + mciSdkView + " , i :" + i);
            // Each view is inserted at index 0, so later views sit below earlier ones. With three
            // strings the child order becomes view2, view1, view0, which puts view 0 on top.
            sdkViewParent.addView(mciSdkView, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            sdkViewList.add(mciSdkView);
            // Each view is handed the view created after it.
            if (lastSdkView != null) {
                lastSdkView.setCMCISdkView(mciSdkView);
            }
            lastSdkView = mciSdkView;
        }
        // Sessions start only after every view exists. Session i renders into sdkViewList.get(i)
        // and reports with callback index i.
        for (int i = 0; i < connectParamsList.size(); i++) {
            startCtrl(connectParamsList.get(i), sdkViewList.get(i), i);
        }
        // If nothing started, the latest failure message is shown. An empty connection list has no
        // message, so the page ends with -1.
        if (mSDKManagerList.isEmpty()) {
            if (!TextUtils.isEmpty(firstErrorMsg)) {
                showError(firstErrorMsg);
            } else {
                endPage(-1);
            }
        }
    }

    /**
     * The phone switcher exists only for a single session. It needs preSelectPadCodeList to hold
     * at least one entry, because entry 0 is read directly.
     */
    private void initPhoneSwitchAction() {
        if (connectParamsList.size() == 1) {
            mTvPadCode.setVisibility(View.VISIBLE);
            String padCode = preSelectPadCodeList.get(0);
            String phoneName = CacheManager.getInstance().findPhoneNameByPadCode(padCode);
            mTvPadCode.setText(phoneName);
            // When the name lookup returns the pad code itself, the name is looked up once more
            // after 1000 ms, after the phone list refresh started in onCreate has had time to run.
            if (padCode.equals(phoneName)) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mTvPadCode.setText(CacheManager.getInstance().findPhoneNameByPadCode(padCode));
                    }
                }, 1000);
            }
            // Previous and next stay disabled until the list view reports where the current phone
            // sits.
            disablePreNextView();
            PhoneListView phoneListView = findViewById(R.id.phoneListView);
            // The list view is told the group and the current pad code. Its callbacks then report
            // the position and any phone switch.
            phoneListView.setPhoneGroupId(phoneGroupId, preSelectPadCodeList.get(0));
            phoneListView.setOnPhoneChangedListener(new PhoneListView.OnPhoneChangedListener() {
                @Override
                public void onPhoneListReady(int index, int dataSize) {
                    checkPreNextViewState(index, dataSize);
                }

                @Override
                public void onPhoneChanged(int index, String padCode, String connectParams) {
                    // Switching phones reuses view 0. The old sessions are released and the three
                    // lists replaced before the new session starts.
                    releaseSDKManager();
                    connectParamsList.clear();
                    connectParamsList.add(connectParams);
                    preSelectPadCodeList.clear();
                    preSelectPadCodeList.add(padCode);
                    preSelectPhoneIdList.clear();
                    preSelectPhoneIdList.add(CacheManager.getInstance().findPhoneIdByPadCode(padCode));
                    showLoading(0);
                    mTvPadCode.setText(CacheManager.getInstance().findPhoneNameByPadCode(padCode));
                    // The new session renders into view 0 with callback index 0, so it takes over
                    // the shared UI callbacks.
                    startCtrl(connectParams, sdkViewList.get(0), 0);
                    if (mSDKManagerList.isEmpty()) {
                        if (!TextUtils.isEmpty(firstErrorMsg)) {
                            showError(firstErrorMsg);
                        } else {
                            endPage(-1);
                        }
                    }
                    checkPreNextViewState(index, phoneListView.getPhoneSize());
                }
            });
            // Loading the list triggers onPhoneListReady, which enables the arrows.
            phoneListView.refreshPhoneList();
            mTvPadCode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    phoneListView.setVisibility(View.VISIBLE);
                }
            });
            preView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    phoneListView.loadPreView();
                }
            });
            nextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    phoneListView.loadNextView();
                }
            });
        } else {
            // With several sessions the title is blank and the switcher and arrows are hidden, so
            // phones cannot be switched.
            mTvPadCode.setText("");
            mTvPadCode.setVisibility(View.VISIBLE);
            findViewById(R.id.phoneListView).setVisibility(View.GONE);
            preView.setVisibility(View.GONE);
            nextView.setVisibility(View.GONE);
        }
    }

    /**
     * Makes both arrows inert and dimmed to 20 percent alpha.
     */
    private void disablePreNextView() {
        preView.setClickable(false);
        preView.setAlpha(0.2f);
        nextView.setClickable(false);
        nextView.setAlpha(0.2f);
    }

    /**
     * Enables an arrow only when there is a neighbour in that direction. For example, index 0 of 5
     * disables previous and enables next, index 4 of 5 disables next, and a single phone disables
     * both.
     */
    private void checkPreNextViewState(int index, int dataSize) {
        Log.d(TAG, "checkPreNextViewState ......... index: " + index + " , dataSize: " + dataSize);
        if (index == 0) {
            preView.setClickable(false);
            preView.setAlpha(0.2f);
        } else {
            preView.setClickable(true);
            preView.setAlpha(1.0f);
        }
        if (index >= dataSize - 1) {
            nextView.setClickable(false);
            nextView.setAlpha(0.2f);
        } else {
            nextView.setClickable(true);
            nextView.setAlpha(1.0f);
        }
    }

    /**
     * The show and hide buttons persist the bottom-bar preference and update the highlight. They
     * set ll_per_bottom's visibility straight from the flag, whatever the mode.
     */
    private void initShowBottomBarViewAction() {
        findViewById(R.id.tv_bottom_bar_show).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isAlwaysShowBottomBar = true;
                SPUtils.savePorShowBottomBar(isAlwaysShowBottomBar);
                updateBottomBarShowStatus();
                findViewById(R.id.ll_per_bottom).setVisibility(isAlwaysShowBottomBar ? View.VISIBLE : View.GONE);
                showDialog(false);
            }
        });
        findViewById(R.id.tv_bottom_bar_show_land).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.tv_bottom_bar_show).performClick();
            }
        });
        findViewById(R.id.tv_bottom_bar_hide).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isAlwaysShowBottomBar = false;
                SPUtils.savePorShowBottomBar(isAlwaysShowBottomBar);
                updateBottomBarShowStatus();
                findViewById(R.id.ll_per_bottom).setVisibility(isAlwaysShowBottomBar ? View.VISIBLE : View.GONE);
                showDialog(false);
            }
        });
        findViewById(R.id.tv_bottom_bar_hide_land).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.tv_bottom_bar_hide).performClick();
            }
        });
        // Sets the initial highlight from the preference loaded in onCreate.
        updateBottomBarShowStatus();
    }

    /**
     * Highlights the active choice on both the portrait and landscape buttons and resets the other
     * pair to white with no background.
     */
    private void updateBottomBarShowStatus() {
        TextView tv_bottom_bar_show = findViewById(R.id.tv_bottom_bar_show);
        TextView tv_bottom_bar_show_land = findViewById(R.id.tv_bottom_bar_show_land);
        TextView tv_bottom_bar_hide = findViewById(R.id.tv_bottom_bar_hide);
        TextView tv_bottom_bar_hide_land = findViewById(R.id.tv_bottom_bar_hide_land);
        if (isAlwaysShowBottomBar) {
            tv_bottom_bar_show.setTextColor(getResources().getColor(R.color.yellow));
            tv_bottom_bar_show.setBackgroundResource(R.drawable.bg_yellow_round);
            tv_bottom_bar_show_land.setTextColor(getResources().getColor(R.color.yellow));
            tv_bottom_bar_show_land.setBackgroundResource(R.drawable.bg_yellow_round);
            tv_bottom_bar_hide.setBackgroundResource(0);
            tv_bottom_bar_hide.setTextColor(Color.WHITE);
            tv_bottom_bar_hide_land.setBackgroundResource(0);
            tv_bottom_bar_hide_land.setTextColor(Color.WHITE);
        } else {
            tv_bottom_bar_hide.setTextColor(getResources().getColor(R.color.yellow));
            tv_bottom_bar_hide.setBackgroundResource(R.drawable.bg_yellow_round);
            tv_bottom_bar_hide_land.setTextColor(getResources().getColor(R.color.yellow));
            tv_bottom_bar_hide_land.setBackgroundResource(R.drawable.bg_yellow_round);
            tv_bottom_bar_show.setBackgroundResource(0);
            tv_bottom_bar_show.setTextColor(Color.WHITE);
            tv_bottom_bar_show_land.setBackgroundResource(0);
            tv_bottom_bar_show_land.setTextColor(Color.WHITE);
        }
    }

    /**
     * Called from session 0's first frame, so level taps do nothing until a stream is showing.
     * Each later first frame replaces the listeners.
     */
    private void initVideoViewAction() {
        for (int i = 0; i < mVideoViews.length; i++) {
            if (mVideoViews[i] != null) {
                final int finalI = i;
                addVideoViewClick(mVideoViews[finalI], finalI);
            }
            if (mVideoViewsLand[i] != null) {
                final int finalI = i;
                addVideoViewClick(mVideoViewsLand[finalI], finalI);
            }
        }
    }

    /**
     * Tapping level button i sends i to every session, shows mVideoLevels[i], highlights i and
     * saves i + 1. For example, tapping index 1 sends 1 and saves 2.
     */
    private void addVideoViewClick(TextView mVideoView, final int finalI) {
        mVideoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no live session the tap does nothing: no label change and no saved level.
                if (!mSDKManagerList.isEmpty()) {
                    for (PlayMCISdkManager sdkManager : mSDKManagerList) {
                        sdkManager.setVideoLevel(finalI);
                    }
                    mTvVideoLevel.setText(mVideoLevels[finalI]);
                    setVideoViewLevel(finalI);
                    saveVideoLevel(finalI + 1);
                }
            }
        });
    }

    /**
     * Marks button `level` in both orientation rows; all others are reset.
     */
    private void setVideoViewLevel(int level) {
        for (int i = 0; i < mVideoViews.length; i++) {
            final TextView mVideo = mVideoViews[i];
            if (mVideo != null) {
                updateVideoView(mVideo, i, level);
            }
            TextView mVideoLand = mVideoViewsLand[i];
            if (mVideoLand != null) {
                updateVideoView(mVideoLand, i, level);
            }
        }
    }

    /**
     * Highlights the button when its index equals the selected level; every other button goes back
     * to white with no background.
     */
    private void updateVideoView(TextView mVideo, int i, int level) {
        if (i == level) {
            mVideo.setTextColor(getResources().getColor(R.color.yellow));
            mVideo.setBackgroundResource(R.drawable.bg_yellow_round);
        } else {
            mVideo.setBackgroundResource(0);
            mVideo.setTextColor(Color.WHITE);
        }
    }

    /**
     * Creates and starts one session. Only sessions that pass both setParams and start are added
     * to mSDKManagerList; a failure records a message, clears isReConnecting and returns.
     */
    private void startCtrl(final String connectParams, MCISdkView view, final int callbackIdx) {
        // The flag passed to the manager is true whenever more than one connection string is in
        // use.
        PlayMCISdkManager mSDKManager = new PlayMCISdkManager(null, connectParamsList.size() > 1);
        try {
            //第一个值为链接串
            int setParamsResult = mSDKManager.setParams(connectParams, "", 2, 0, view, new PlaySDKCallbackImpl(callbackIdx, mSDKManager));
            log("setParamsResult ........ " + setParamsResult);
            // A nonzero setParams result or an exception counts as a parameter failure, and start
            // is never called.
            if (setParamsResult != 0) {
                firstErrorMsg = "云手机的参数设置失败";
                isReConnecting = false;
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            firstErrorMsg = "云手机的参数设置失败";
            isReConnecting = false;
            return;
        }
        int startGameResult = mSDKManager.start();
        log("startGameResult ........ " + startGameResult);
        if (startGameResult != 0) {
            firstErrorMsg = "云手机的控制失败";
            isReConnecting = false;
            return;
        }
        // Added only on full success. Callers then check whether the list is empty to decide
        // between showError and endPage.
        mSDKManagerList.add(mSDKManager);
    }

    /**
     * Creates the connecting dialog once and reuses it, and makes the connect image fully opaque.
     * runOnUiThread lets it be called from any thread.
     */
    private void showLoading(final int reconnectTime) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mLoadingDialog == null) {
                    mLoadingDialog = new ConnectingDialog(NativePageActivity.this);
                }
                mLoadingDialog.show();
                if (imgConnect != null) {
                    imgConnect.setAlpha(1.0f);
                    imgConnect.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Dismisses the connecting dialog if it is showing, then fades out the connect image.
     */
    private void hideLoading() {
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mLoadingDialog.dismiss();
                }
            });
        }
        hideConnectImgAnimation();
    }

    /**
     * Fades the connect image out over 700 ms and then removes it. The isHiding flag stops a
     * second call during the fade from starting another animator.
     */
    private void hideConnectImgAnimation() {
        if (imgConnect != null && imgConnect.getVisibility() == View.VISIBLE && !isHiding) {
            isHiding = true;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mHideAnimator = ObjectAnimator.ofFloat(imgConnect, "alpha", 1f, 0f);
                    mHideAnimator.setDuration(700);
                    mHideAnimator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            imgConnect.setVisibility(View.GONE);
                            isHiding = false;
                        }
                    });
                    mHideAnimator.start();
                }
            });
        }
    }

    /**
     * Asks the server to restart remote play, shows a non-cancelable waiting dialog, and after a
     * fixed 30 s closes it and reconnects with freshly downloaded parameters. Leaving the page
     * clears this pending task.
     */
    private void pendingShowWaitingDialog() {
        callRestartRemotePlay();
        showWaitingDialog();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideWaitingDialog();
                restartCtrl(true);
            }
        }, 30000);
    }

    /**
     * The waiting dialog is built once: indeterminate, and it cannot be cancelled by back or an
     * outside touch. The connect image is shown again alongside it.
     */
    private void showWaitingDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mWaitingDialog == null) {
                    mWaitingDialog = new ProgressDialog(NativePageActivity.this);
                    mWaitingDialog.setCancelable(false);
                    mWaitingDialog.setCanceledOnTouchOutside(false);
                    mWaitingDialog.setIndeterminate(true);
                }
                mWaitingDialog.setMessage("正在连接设备，请稍后...");
                mWaitingDialog.show();
                if (imgConnect != null) {
                    imgConnect.setAlpha(1.0f);
                    imgConnect.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Dismisses the waiting dialog only if it is showing.
     */
    private void hideWaitingDialog() {
        if (mWaitingDialog != null && mWaitingDialog.isShowing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mWaitingDialog.dismiss();
                }
            });
        }
    }

    /**
     * Callback from CacheManager after the phone list loads. It updates the root buttons for the
     * first pad code only.
     */
    @Override
    public void onPhoneListLoaded() {
        log("onPhoneListLoaded ........... ");
        if (!preSelectPadCodeList.isEmpty()) {
            boolean isRoot = CacheManager.getInstance().isRootPhone(preSelectPadCodeList.get(0));
            log("onPhoneListLoaded isRoot ........... :" + isRoot);
            TextView tvStatus = findViewById(R.id.tvDialogRootStatus);
            // Each label and icon names the action a tap would take, so a rooted phone shows
            // "unroot" and an unrooted one shows "root".
            tvStatus.setText(isRoot ? "unroot" : "root");
            TextView tvStatusMore = findViewById(R.id.tvDialogRootStatusMore);
            tvStatusMore.setText(!isRoot ? "root" : "unroot");
            ImageView mImageViewMore = findViewById(R.id.iv_root_dialog_more);
            ImageView mImageView = findViewById(R.id.iv_root_dialog);
            mImageViewMore.setImageResource(isRoot ? R.mipmap.ic_unroot : R.mipmap.ic_root);
            mImageView.setImageResource(isRoot ? R.mipmap.ic_unroot : R.mipmap.ic_root);
        }
    }

    /**
     * Toggles root for the first pad code. It needs a non-empty pad-code list.
     */
    private void performRoot() {
        final String padCode = preSelectPadCodeList.get(0);
        String id = CacheManager.getInstance().findPhoneIdByPadCode(padCode);
        // A missing phone id means the cache has no entry yet. The list is refreshed and the user
        // is asked to retry instead of sending a request.
        if (TextUtils.isEmpty(id)) {
            ToastUtils.showLong("手机root失败，请稍后重试");
            CacheManager.getInstance().refreshPhoneList();
        } else {
            // The direction is fixed from the cached state at tap time and captured for the
            // success message.
            final boolean isRoot = CacheManager.getInstance().isRootPhone(padCode);
            ToastUtils.showLong("执行手机" + (isRoot ? "unroot" : "root") + "中");
            InterfaceFactory.rootPhone(id, isRoot ? InterfaceFactory.PERMISSION_UNROOT : InterfaceFactory.PERMISSION_ROOT, new OnResultListener<PhoneInfo>() {
                @Override
                public void onResult(boolean isSuccess, String msg, PhoneInfo data) {
                    if (isSuccess) {
                        // On success the cache stores the permission value the server returned.
                        CacheManager.getInstance().updatePhoneRootStatus(padCode, data.getRoot_permission());
                        ToastUtils.showLong("已执行手机" + (isRoot ? "unroot" : "root"));
                    } else {
                        ToastUtils.showLong("手机root失败[" + msg + "]");
                    }
                }
            });
        }
    }

    /**
     * Pauses every session when the page is paused, unless it is exiting through endPage, since
     * finish releases them right after.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (!isNormalExit && !mSDKManagerList.isEmpty()) {
            log("mSDKManagerList onPause ........... ");
            for (PlayMCISdkManager sdkManager : mSDKManagerList) {
                sdkManager.pause();
            }
        }
    }

    /**
     * Resumes every live session; this also runs on the first resume after onCreate.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!mSDKManagerList.isEmpty()) {
            log("mSDKManagerList onResume ........... ");
            for (PlayMCISdkManager sdkManager : mSDKManagerList) {
                sdkManager.resume();
            }
        }
    }

    /**
     * Pending delayed work is cancelled and sessions are released before finishing, so streaming
     * and scheduled reconnects stop at once instead of at onDestroy.
     */
    @Override
    public void finish() {
        mHandler.removeCallbacksAndMessages(null);
        // onDestroy releases again; the second call finds an empty list and does nothing.
        releaseSDKManager();
        super.finish();
    }

    /**
     * Tears the page down. If it was closed without endPage, TestModule is told with code -2.
     * Callbacks, the cache listener and the app-wide lifecycle hook are unregistered, and any open
     * dialogs are dismissed.
     */
    @Override
    protected void onDestroy() {
        // isNormalExit is set before reporting, so the -2 report is made at most once.
        if (!this.isNormalExit) {
            this.isNormalExit = true;
            TestModule.endPage(-2);
        }
        mHandler.removeCallbacks(null);
        // Unregistered so CacheManager no longer calls into this destroyed page.
        CacheManager.getInstance().setOnPhoneInfoLoadedListener(null);
        mHandler.removeCallbacksAndMessages(null);
        releaseSDKManager();
        super.onDestroy();
        if (floatViewAnimator != null) {
            floatViewAnimator.cancel();
        }
        log("onDestroy................. start");
        if (this.exitDialog != null) {
            this.exitDialog.dismiss();
        }
        if (this.rebootDialog != null) {
            this.rebootDialog.dismiss();
        }
        if (this.mLoadingDialog != null) {
            this.mLoadingDialog.dismiss();
        }
        if (this.ctrlDialog != null) {
            this.ctrlDialog.dismiss();
        }
        if (this.mClipDialog != null) {
            this.mClipDialog.dismiss();
        }
        log("onDestroy................. done");
        TestModule.unlockControll();
        ActivityUtils.removeActivityLifecycleCallbacks(this.callback);
    }

    /**
     * Stops and releases each session inside its own try block, so one failing session does not
     * keep the others running. The list is always cleared afterwards.
     */
    private void releaseSDKManager() {
        if (!mSDKManagerList.isEmpty()) {
            for (PlayMCISdkManager sdkManager : mSDKManagerList) {
                try {
                    sdkManager.stop();
                    sdkManager.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        mSDKManagerList.clear();
    }

    /**
     * Shows a single non-cancelable error dialog. While one exists, later errors are ignored; its
     * only button ends the page with -1.
     */
    private void showError(String msg) {
        if (this.errorDialog != null) {
            return;
        }
        hideLoading();
        this.errorDialog = new AlertDialog.Builder(this)
                .setTitle("连接错误")
                .setMessage(msg)
                .setPositiveButton("退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        errorDialog = null;
                        endPage(-1);
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Non-cancelable confirmation. Confirming reboots every selected phone; a second tap while the
     * dialog is showing is ignored.
     */
    private void showRebootDialog() {
        if (this.rebootDialog != null && this.rebootDialog.isShowing()) return;
        this.rebootDialog = new AlertDialog.Builder(this)
                .setTitle("重启设备")
                .setMessage("确认重启手机？")
                .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        batchReboot();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        rebootDialog = null;
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Sends one reboot request per pad code. Results are ignored, and the streams are left to
     * report the disconnect themselves.
     */
    private void batchReboot() {
        for (int i = 0; i < preSelectPadCodeList.size(); i++) {
            InterfaceFactory.rebootPhone(preSelectPadCodeList.get(i), new OnResultListener<CommandResult>() {
                @Override
                public void onResult(boolean isSuccess, String msg, CommandResult data) {

                }
            });
        }
    }

    /**
     * Same flow as the reboot dialog, but confirming runs batchReset on every selected phone.
     */
    private void showResetDialog() {
        if (this.resetDialog != null && this.resetDialog.isShowing()) return;
        this.resetDialog = new AlertDialog.Builder(this)
                .setTitle("恢复出厂")
                .setMessage("确认恢复出厂？")
                .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        batchReset();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        resetDialog = null;
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * One reset request per pad code; results are ignored.
     */
    private void batchReset() {
        for (int i = 0; i < preSelectPadCodeList.size(); i++) {
            InterfaceFactory.resetPhone(preSelectPadCodeList.get(i), new OnResultListener<CommandResult>() {
                @Override
                public void onResult(boolean isSuccess, String msg, CommandResult data) {

                }
            });
        }
    }

    /**
     * Exit confirmation. It is skipped entirely, and the page ends with code 0, once the user has
     * chosen not to be asked again.
     */
    private void showBack() {
        if (this.exitDialog != null) {
            return;
        }
        if (SPUtils.isExitNotTips()) {
            endPage(0);
            return;
        }
        final View view = getLayoutInflater().inflate(R.layout.dialog_exit, null, false);
        this.exitDialog = new AlertDialog.Builder(this)
                .setView(view)
                .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CheckBox checkBox = view.findViewById(R.id.cb_box);
                        log("checkBox  :" + checkBox.isChecked());
                        // The "don't ask again" checkbox is saved only on confirm, so cancelling
                        // keeps the prompt for next time.
                        SPUtils.saveExitNotTips(checkBox.isChecked());
                        dialog.dismiss();
                        exitDialog = null;
                        endPage(0);
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        exitDialog = null;
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * The single normal exit path. Its codes are 0 for a user exit, -1 when nothing connected or
     * after the error dialog, and the SDK disconnect code when the user declines a reconnect.
     */
    private void endPage(int errCode) {
        // Set before finish so onPause skips pausing and onDestroy does not report -2.
        this.isNormalExit = true;
        Intent data = new Intent();
        data.putExtra("ope", "finish");
        data.putExtra("errorCode", errCode);
        // TestModule.REQUEST_CODE is passed as the result code. The extras carry "ope" = "finish"
        // and the exit code under "errorCode".
        setResult(TestModule.REQUEST_CODE, data);
        finish();
    }

    /**
     * The back key never closes the page directly; it always goes through the exit confirmation in
     * showBack.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void log(String s) {
        Log.d("NativePageActivity", s);
    }

    /**
     * Receives the events of one session. callbackIdx is its position in connectParamsList; only
     * index 0 updates the shared UI, and later indexes are muted apart from logging and pausing.
     */
    private class PlaySDKCallbackImpl implements PlaySdkCallbackInterface {

        /**
         * Also identifies which session's manager to pause on the first frame, independently of
         * mSDKManagerList indexes.
         */
        private int callbackIdx;
        private final PlayMCISdkManager sdkManager;

        public PlaySDKCallbackImpl(int callbackIdx, PlayMCISdkManager sdkManager) {
            this.callbackIdx = callbackIdx;
            this.sdkManager = sdkManager;
        }

        @Override
        public void onConnected() {
            log("onConnected ........... ");
        }

        /**
         * Only session 0 brings the connecting dialog back while the SDK retries.
         */
        @Override
        public void onReconnecting(int howTime) {
            log("onReconnecting ........... NthTime: " + howTime);
            if (this.callbackIdx > 0) {
                return;
            }
            showLoading(howTime);
        }

        /**
         * Only session 0 reacts. Each known code picks a recovery path, and declining a reconnect
         * ends the page with that code.
         */
        @Override
        public void onDisconnected(final int errCode) {
            if (this.callbackIdx > 0) {
                return;
            }
            log("onDisconnected ........... errCode: " + errCode);
            // 196613 shows no dialog. It reveals the v_rectrl overlay, whose tap restarts the
            // sessions with the existing connection strings.
            if (errCode == 196613) {
                isReConnecting = false;
                offlineReady();
            } else if (errCode == 196612) {
                // For 196612, confirming asks the server to restart remote play and then waits 30
                // s before reconnecting with fresh parameters.
                showCtrlDialog("设备已离线，你可以尝试重新连接，如果无法正常连接，联系客服并告知错误码[" + 196612 + "]，是否重连？", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            pendingShowWaitingDialog();
                        } else {
                            endPage(errCode);
                        }
                    }
                });
            } else if (errCode == 196614 || errCode == 10006) {
                // 196614 and 10006 share a message but recover differently.
                showCtrlDialog("系统检测到您长时间没有操作，已经停止推流服务，你可以尝试重新连接，如果无法正常连接，联系客服并告知错误码[" + errCode + "]，是否重连？", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // 10006 goes through the server restart and the 30 s wait, while
                            // 196614 reconnects at once with freshly downloaded parameters.
                            if (errCode == 10006) {
                                pendingShowWaitingDialog();
                            } else {
                                restartCtrl(true);
                            }
                        } else {
                            endPage(errCode);
                        }
                    }
                });
            } else if (errCode == 196621) {
                // 196621 reconnects at once with freshly downloaded parameters.
                showCtrlDialog("session失效，你可以尝试重新连接，如果无法正常连接，联系客服并告知错误码[" + 196621 + "]，是否重连？", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            restartCtrl(true);
                        } else {
                            endPage(errCode);
                        }
                    }
                });
            } else {
                // Any other code offers the same immediate reconnect, with the code shown in the
                // message.
                showCtrlDialog("未知错误，你可以尝试重新连接，如果无法正常连接，联系客服并告知错误码[" + errCode + "]，是否重连？", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            restartCtrl(true);
                        } else {
                            endPage(errCode);
                        }
                    }
                });
            }
        }

        @Override
        public void onTransparentMsg(int mode, int result, int type, String data, String bindSrv) {
            log("onTransparentMsg ........... mode: " + mode + ", result :" + result + ", type :" + type + ", data :" + data + ", bindSrv :" + bindSrv);
        }

        @Override
        public void onControlVideo(int code, int value) {

        }

        /**
         * Only session 0's orientation changes the layout.
         */
        @Override
        public void onScreenRotation(final int rotation) {
            log("onScreenRotation ........... rotation: " + rotation);
            if (this.callbackIdx > 0) {
                return;
            }
            showLand(rotation);
        }

        @Override
        public void onSensorInput(int inputType, int state) {
            log("onSensorInput ........... inputType: " + inputType + ", state :" + state);
        }

        /**
         * Updates the latency and speed labels from session 0's JSON stats; parsing errors are
         * caught and logged.
         */
        @Override
        public void onPlayInfo(String s) {
            log("mSDKManagerList onPlayInfo ........... index :" + this.callbackIdx + "  , s :" + s);
            if (this.callbackIdx > 0) {
                return;
            }
            // Any stats message proves the stream is alive, so the loading view is hidden even
            // before the first frame callback.
            hideLoading();
            try {
                JSONObject json = JSONObject.parseObject(s);
                int downRate = json.getIntValue("downRate");
                json.getIntValue("videoFps");
                // The raw delay is divided by 10 and 10 is added. For example, delayTime 450 shows
                // "45+10 = 55ms" in the good colour, and 1000 gives 110 in the bad colour; a
                // missing key reads as 0 and shows 10.
                final int delayTime = json.getIntValue("delayTime") / 10 + 10;
                mTvWifiStatus.setText("最高 " + delayTime + "ms");
                if (delayTime < 100) {
                    mTvWifiStatus.setTextColor(getResources().getColor(R.color.good_wifi));
                } else {
                    mTvWifiStatus.setTextColor(getResources().getColor(R.color.bad_wifi));
                }
                mTvWifiStatusDialog.setText("最高 " + delayTime + "ms");
                if (delayTime < 100) {
                    mTvWifiStatusDialog.setTextColor(getResources().getColor(R.color.good_wifi));
                } else {
                    mTvWifiStatusDialog.setTextColor(getResources().getColor(R.color.bad_wifi));
                }
                // A downRate above 2000 gets the fast label in yellow; anything else gets the
                // normal label in blue.
                if (downRate > 2000) {
                    mTvFrameQualityDialog.setText("高速");
                    mTvFrameQualityDialog.setTextColor(getResources().getColor(R.color.yellow));
                } else {
                    mTvFrameQualityDialog.setText("普通");
                    mTvFrameQualityDialog.setTextColor(getResources().getColor(R.color.blue));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onVideoSizeChanged(int width, int height) {
            log("onVideoSizeChanged ........... width: " + width + ", height :" + height);
        }

        @Override
        public void onGameScreenshots(String name, byte[] bytes) {

        }

        /**
         * The first frame ends the loading state. Session 0 also syncs the video-level controls,
         * and the other sessions are paused.
         */
        @Override
        public void onRenderedFirstFrame(final int width, final int height) {
            log("mSDKManagerList onRenderedFirstFrame ........... width: " + width + ", height :" + height + ",callbackIdx :" + callbackIdx);
            if (this.callbackIdx == 0) {
                // With several sessions, hiding the loading view waits 3 s; a single session hides
                // it at once.
                if (connectParamsList.size() > 1) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hideLoading();
                        }
                    }, 3000);
                } else {
                    hideLoading();
                }
                connectSuccess();
            }
            if (!mSDKManagerList.isEmpty()) {
                if (this.callbackIdx != 0) {
                    log("mSDKManagerList onRenderedFirstFrame ........... pause callbackIdx :" + callbackIdx);
                    // Every session except the first is paused as soon as it renders its first
                    // frame. Its own manager is paused, since a session that failed to start
                    // leaves no entry in mSDKManagerList.
                    sdkManager.pause();
                } else {
                    // Reads the level from the first live manager. For example, the SDK reports 2
                    // while the saved mVideoLevel is 3: the label shows mVideoLevels[1], button 1
                    // is highlighted, then button 2 is clicked, which sends 2 to every session and
                    // saves 3.
                    final int videoLevel = mSDKManagerList.get(0).getVideoLevel();
                    log("onRenderedFirstFrame ........... videoLevel: " + videoLevel);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The SDK's level is treated as 1-based here, unlike the 0-based value
                            // the buttons send.
                            mTvVideoLevel.setText(mVideoLevels[videoLevel - 1]);
                            initVideoViewAction();
                            setVideoViewLevel(videoLevel - 1);
                            if (mVideoLevel != videoLevel) {
                                mVideoViews[mVideoLevel - 1].performClick();
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Shows the reconnect overlay. Its tap restarts the sessions with the current connection
     * strings, skipping the parameter download.
     */
    private void offlineReady() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.v_rectrl).setVisibility(View.VISIBLE);
                findViewById(R.id.v_rectrl).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        restartCtrl(false);
                    }
                });
            }
        });
    }

    /**
     * Runs on session 0's first frame. It reopens restartCtrl and hides the reconnect overlay.
     */
    private void connectSuccess() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                isReConnecting = false;
                findViewById(R.id.v_rectrl).setVisibility(View.GONE);
            }
        });
    }

    /**
     * Releases all sessions and starts them again. With reconnect true, new connection strings are
     * downloaded first; otherwise the current ones are reused after 200 ms.
     */
    private void restartCtrl(boolean reconnect) {
        // Drops overlapping requests until the first frame arrives or a start or download fails.
        if (isReConnecting) return;
        isReConnecting = true;
        releaseSDKManager();
        // The connecting dialog is shown only for a single session.
        if (connectParamsList.size() == 1) {
            showLoading(0);
        }
        if (reconnect) {
            downloadParamIdx = 0;
            downloadConnectParamsList.clear();
            refreshConnectInfo();
        } else {
            // Starts the sessions 200 ms after the release above.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < connectParamsList.size(); i++) {
                        startCtrl(connectParamsList.get(i), sdkViewList.get(i), i);
                    }
                }
            }, 200);
        }
    }

    /**
     * Downloads one connection string per phone id, one request at a time, recursing from each
     * success. For example, with two sessions it fetches id 0, then id 1, and when the downloaded
     * count reaches 2 it replaces connectParamsList.
     */
    private void refreshConnectInfo() {
        if (downloadConnectParamsList.size() < connectParamsList.size()) {
            // Uses the phone id at downloadParamIdx, so preSelectPhoneIdList needs an entry for
            // every connection string.
            final String id = preSelectPhoneIdList.get(downloadParamIdx);
            Log.d("NavitePageActivity", "refreshPhoneInfo  .... downloadParamIdx : " + downloadParamIdx + " ,id: " + id);
            InterfaceFactory.refreshPhoneInfo(id, new OnResultListener<PhoneInfo>() {
                @Override
                public void onResult(boolean isSuccess, String msg, PhoneInfo data) {
                    Log.d("NavitePageActivity", "refreshPhoneInfo onResult .... isSuccess" + isSuccess + " , data :" + data);
                    // Each success appends the response and moves to the next index. The order of
                    // downloads matches the order of the phone ids.
                    if (isSuccess) {
                        downloadConnectParamsList.add(data.getResponse());
                        downloadParamIdx++;
                        refreshConnectInfo();
                    } else {
                        if (connectParamsList.size() == 1) {
                            hideLoading();
                        }
                        // The flag is cleared before the retry dialog, so its retry can pass
                        // restartCtrl's guard. Declining ends the page with 0.
                        isReConnecting = false;
                        showCtrlDialog("重新连接失败，是否重试？", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    restartCtrl(true);
                                } else {
                                    endPage(0);
                                }
                            }
                        });
                    }
                }
            });
        } else {
            // The downloaded strings replace the old ones, and sessions start 200 ms later into
            // the same views by index.
            connectParamsList.clear();
            connectParamsList.addAll(new ArrayList<>(downloadConnectParamsList));
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < connectParamsList.size(); i++) {
                        startCtrl(connectParamsList.get(i), sdkViewList.get(i), i);
                    }
                }
            }, 200);
        }
    }

    /**
     * Moves dialog creation onto the UI thread, since SDK disconnect callbacks and network results
     * call this.
     */
    private void showCtrlDialog(final String message, final DialogInterface.OnClickListener onClickListener) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                performShowCtrlDialog(message, onClickListener);
            }
        });
    }

    /**
     * Keeps at most one control dialog: any visible one is dismissed first and the loading view is
     * hidden.
     */
    private void performShowCtrlDialog(String message, final DialogInterface.OnClickListener onClickListener) {
        if (ctrlDialog != null && ctrlDialog.isShowing()) {
            ctrlDialog.dismiss();
        }
        hideLoading();
        ctrlDialog = new AlertDialog.Builder(this)
                .setTitle("控制错误")
                .setMessage(message)
                .setPositiveButton("重新连接", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both buttons forward to the caller's listener with their own `which`, so
                        // callers tell reconnect from exit by comparing it with BUTTON_POSITIVE.
                        if (onClickListener != null) {
                            onClickListener.onClick(dialog, which);
                        }
                        dialog.dismiss();
                        ctrlDialog = null;
                    }
                })
                .setNegativeButton("退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (onClickListener != null) {
                            onClickListener.onClick(dialog, which);
                        }
                        dialog.dismiss();
                        ctrlDialog = null;
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Asks the server to restart remote play for the selected phones. Pad codes starting with
     * "VMH", in any letter case, are left out.
     */
    private void callRestartRemotePlay() {
        List<String> padCodeList = new ArrayList<>();
        for (int i = 0; i < preSelectPadCodeList.size(); i++) {
            String padCode = preSelectPadCodeList.get(i);
            if (!padCode.toUpperCase().startsWith("VMH")) {
                padCodeList.add(padCode);
            }
        }
        // When every code was filtered out, no request is sent; the result is only logged.
        if (padCodeList.isEmpty()) return;
        RestartRemotePlayParams params = new RestartRemotePlayParams();
        params.setPadCodes(padCodeList);
        log("callRestartRemotePlay ........... params: " + params);
        InterfaceFactory.restartRemotePlay(params, new OnResultListener<RestartRemotePlayResult>() {
            @Override
            public void onResult(boolean isSuccess, String msg, RestartRemotePlayResult data) {
                log("callRestartRemotePlay onResult ........... isSuccess: " + isSuccess + ",msg :" + msg + ",data :" + data);
            }
        });
    }

    /**
     * Builds a new clipboard dialog from the saved row count and the eight saved slots. Rows
     * beyond maxShowCopyItem are hidden, and each row's text, copy button and layout are matched
     * by index 0 to 7.
     */
    private void showClipDialog() {
        this.maxShowCopyItem = SPUtils.getClipItemNum();
        for (int i = 0; i < this.clipContent.length; i++) {
            this.clipContent[i] = SPUtils.readSP("clip_" + i, "");
        }
        // These three id arrays are parallel and sized 8 to match clipContent. Index i always
        // refers to the same row.
        final int[] layoutResId = new int[]{R.id.layout_item0, R.id.layout_item1, R.id.layout_item2, R.id.layout_item3, R.id.layout_item4, R.id.layout_item5, R.id.layout_item6, R.id.layout_item7};
        final int[] etResId = new int[]{R.id.et_item0, R.id.et_item1, R.id.et_item2, R.id.et_item3, R.id.et_item4, R.id.et_item5, R.id.et_item6, R.id.et_item7};
        final int[] copyResId = new int[]{R.id.iv_copy0, R.id.iv_copy1, R.id.iv_copy2, R.id.iv_copy3, R.id.iv_copy4, R.id.iv_copy5, R.id.iv_copy6, R.id.iv_copy7};
        View mClipView = getLayoutInflater().inflate(R.layout.dialog_clipbroad, null, false);
        final TextView tvClipTitle = mClipView.findViewById(R.id.tvClipTitle);
        final TextView tvClipClear = mClipView.findViewById(R.id.tvClipClear);
        updateTitle(tvClipTitle);
        // Tapping the dialog background saves all slots, hides the keyboard and dismisses the
        // dialog.
        mClipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveClipContent();
                InputMethodUtils.hideEditTextInput(NativePageActivity.this, mClipView);
                if (mClipDialog != null)
                    mClipDialog.dismiss();
            }
        });
        tvClipClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clear empties all eight slots in memory, in preferences and in every edit field,
                // including hidden rows.
                Arrays.fill(clipContent, "");
                saveClipContent();
                for (int i = 0; i < etResId.length; i++) {
                    ((EditText) mClipView.findViewById(etResId[i])).setText(clipContent[i]);
                }
                tvClipClear.setVisibility(getClipSize() > 0 ? View.VISIBLE : View.INVISIBLE);
            }
        });
        tvClipClear.setVisibility(getClipSize() > 0 ? View.VISIBLE : View.INVISIBLE);
        // Hidden rows are still bound, so rows revealed by the add button work right away.
        for (int i = 0; i < 8; i++) {
            if (i < maxShowCopyItem) {
                mClipView.findViewById(layoutResId[i]).setVisibility(View.VISIBLE);
            } else {
                mClipView.findViewById(layoutResId[i]).setVisibility(View.GONE);
            }
            final int finalI = i;
            EditText editText = mClipView.findViewById(etResId[i]);
            editText.setText(clipContent[i]);
            // Losing focus saves the field's untrimmed text to its slot and refreshes the count
            // and the clear button.
            editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        String content = editText.getText().toString();
                        clipContent[finalI] = content;
                        saveClipContent();
                        updateTitle(tvClipTitle);
                        tvClipClear.setVisibility(getClipSize() > 0 ? View.VISIBLE : View.INVISIBLE);
                    }
                }
            });
            mClipView.findViewById(copyResId[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Copy sends the slot's current text to every session. An empty slot, or no
                    // live session, sends nothing and shows no toast.
                    String content = clipContent[finalI];
                    log("copyToRemote ........... text :" + content);
                    if (!TextUtils.isEmpty(content)) {
                        if (!mSDKManagerList.isEmpty()) {
                            for (PlayMCISdkManager sdkManager : mSDKManagerList) {
                                // The text gets a trailing NUL character and is encoded with the
                                // platform default charset.
                                sdkManager.copyToRemote((content + "\0").getBytes());
                            }
                            Toast.makeText(NativePageActivity.this, "已复制到云手机", Toast.LENGTH_LONG).show();
                            saveClipContent();
                            updateTitle(tvClipTitle);
                            tvClipClear.setVisibility(getClipSize() > 0 ? View.VISIBLE : View.INVISIBLE);
                            InputMethodUtils.hideEditTextInput(NativePageActivity.this, mClipView);
                        }
                    }
                }
            });
            // The copy button starts enabled only for non-empty slots. It is then kept in sync
            // with the field's length.
            mClipView.findViewById(copyResId[i]).setEnabled(!TextUtils.isEmpty(clipContent[finalI]));
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Typing updates the slot with trimmed text at once, while the copy button
                    // follows the untrimmed length. A field of only spaces therefore enables copy
                    // but holds an empty slot.
                    clipContent[finalI] = s.toString().trim();
                    mClipView.findViewById(copyResId[finalI]).setEnabled(s.toString().length() > 0);
                }
            });
        }
        // Reveals the next hidden row and saves the new count. The button hides at 8, so the row
        // index stays within 0 to 7.
        mClipView.findViewById(R.id.iv_add_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mClipView.findViewById(layoutResId[maxShowCopyItem]).setVisibility(View.VISIBLE);
                maxShowCopyItem++;
                if (maxShowCopyItem >= 8) {
                    mClipView.findViewById(R.id.iv_add_item).setVisibility(View.GONE);
                }
                SPUtils.saveClipItemNum(maxShowCopyItem);
            }
        });
        // Hides the add button when the saved count already shows every row.
        if (maxShowCopyItem >= 8) {
            mClipView.findViewById(R.id.iv_add_item).setVisibility(View.GONE);
        }
        // A new dialog is created on each call, and mClipDialog refers to the latest one.
        mClipDialog = new AlertDialog.Builder(this)
                .setView(mClipView)
                .show();
    }

    /**
     * Counts slots that are neither null nor empty, from 0 to 8.
     */
    private int getClipSize() {
        int size = 0;
        for (String s : this.clipContent) {
            if (!TextUtils.isEmpty(s)) {
                size++;
            }
        }
        return size;
    }

    /**
     * Shows the number of filled slots out of the fixed eight.
     */
    private void updateTitle(TextView tvClipTitle) {
        tvClipTitle.setText("剪贴板(" + getClipSize() + "/8)");
    }

    /**
     * Writes all eight slots to their "clip_i" keys, including empty ones, so cleared slots are
     * cleared in storage too.
     */
    private void saveClipContent() {
        for (int i = 0; i < clipContent.length; i++) {
            SPUtils.saveSP("clip_" + i, clipContent[i]);
        }
    }
}
