package io.dcloud;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import io.dcloud.feature.sdk.DCUniMPSDK;
import io.dcloud.feature.sdk.Interface.IDCUniMPAppSplashView;
import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.common.UniModule;

/**
 * Plain stand-in of the DCloud host's mini-program screen. It runs the host's start-up task
 * ({@link InitTask}) when created: the splash class named by the opener is shown, and when the
 * start-up calls back the splash is closed and the mini-program (here a plain page naming it,
 * since its JavaScript can't run) is shown. The mini-program's modules are created here by their
 * registered names, bound to this screen, and get its activity results.
 */
public class AppActivity extends Activity {
    public static final String EXTRA_APPID = "appid";
    public static final String EXTRA_SPLASH_CLASS = "splash_class";
    private static final Set<String> RUNNING = new HashSet<>();

    /** Set once the host's modules are ready for the mini-program. */
    public static boolean modulesReady;

    Activity that;
    String appId;
    String logTag;
    private FrameLayout root;
    private IDCUniMPAppSplashView splash;
    private final Map<String, UniModule> modules = new LinkedHashMap<>();

    public static boolean isRunning(String appId) {
        return RUNNING.contains(appId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        that = this;
        root = new FrameLayout(this);
        setContentView(root);
        new InitTask(this, savedInstanceState).run();
    }

    void acceptOnNewIntent(Intent intent) {
        appId = intent.getStringExtra(EXTRA_APPID);
        RUNNING.add(appId);
    }

    /** Shows the splash, then calls back once the start-up is done. */
    void startInit(Runnable callback) {
        String splashClass = getIntent().getStringExtra(EXTRA_SPLASH_CLASS);
        if (splashClass != null) {
            try {
                splash = (IDCUniMPAppSplashView) Class.forName(splashClass).newInstance();
                View view = splash.getSplashView(this, appId, getApplicationInfo().loadLabel(getPackageManager()).toString(), null);
                root.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            } catch (ReflectiveOperationException e) {
                Log.e(logTag, "splash " + splashClass, e);
            }
        }
        new Handler(Looper.getMainLooper()).post(callback);
    }

    /** Closes the splash and shows the mini-program. */
    void handleIntent(Intent intent) {
        TextView page = new TextView(this);
        page.setText(appId);
        page.setGravity(Gravity.CENTER);
        page.setBackgroundColor(Color.WHITE);
        page.setTextColor(Color.BLACK);
        root.addView(page, 0);
        if (splash != null) {
            splash.onCloseSplash(root);
            splash = null;
        }
    }

    /**
     * The module registered under name, as the mini-program calls it: created once for this
     * screen and bound to it; null when no plug-in registers that name.
     */
    public UniModule getModule(String name) {
        UniModule module = modules.get(name);
        if (module == null) {
            module = DCUniMPSDK.getInstance().createModule(name);
            if (module != null) {
                module.mUniSDKInstance = new UniSDKInstance(this);
                modules.put(name, module);
            }
        }
        return module;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (UniModule module : modules.values()) {
            module.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        RUNNING.remove(appId);
        super.onDestroy();
    }
}
