/*
 * initialize must run before openUniMP, which otherwise throws. Unlike the DCloud host, nothing
 * here loads a mini-program package for appid: openUniMP only starts AppActivity with it. The
 * plug-in file is read on each initialize, and createModule knows only the modules found then.
 */
package io.dcloud.feature.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import io.dcloud.AppActivity;
import io.dcloud.feature.sdk.Interface.IUniMP;
import io.dcloud.feature.uniapp.UniAppHookProxy;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.unimp.config.UniMPOpenConfiguration;

/**
 * Plain stand-in of the DCloud uni-app host SDK (not served; it runs the mini-program's
 * JavaScript, which can't be run here). It keeps its settings and opens the host's mini-program
 * screen, {@link AppActivity}, which shows the configured splash and then the mini-program.
 * Native plug-ins are registered as in uni-app, by assets/dcloud_uniplugins.json: each plug-in's
 * hooks class is called when the SDK initialises, and its modules are created by name for the
 * mini-program screen.
 */
public class DCUniMPSDK {
    private static final DCUniMPSDK INSTANCE = new DCUniMPSDK();

    private Context context;
    private DCSDKInitConfig config;
    private final Map<String, String> moduleClasses = new HashMap<>();

    public static DCUniMPSDK getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context, DCSDKInitConfig config) {
        this.context = context.getApplicationContext();
        this.config = config;
        loadPlugins((Application) this.context);
    }

    /** Reads the plug-in registration and runs each plug-in's hook for this process. */
    private void loadPlugins(Application application) {
        JSONArray plugins;
        try (InputStream in = application.getAssets().open("dcloud_uniplugins.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            plugins = new JSONObject(out.toString(StandardCharsets.UTF_8.name())).optJSONArray("nativePlugins");
        } catch (IOException | JSONException e) {
            Log.w("DCUniMPSDK", "no native plug-ins: " + e);
            return;
        }
        // Application.getProcessName exists only from API 28, so below it every process counts as
        // the main one and no hook ever gets onSubProcessCreate, while the DCloud host runs its
        // mini-programs in a process of their own on every version.
        boolean mainProcess = Build.VERSION.SDK_INT < 28 || application.getPackageName().equals(Application.getProcessName());
        for (int i = 0; plugins != null && i < plugins.length(); i++) {
            JSONObject plugin = plugins.optJSONObject(i);
            JSONArray modules = plugin.optJSONArray("plugins");
            for (int j = 0; modules != null && j < modules.length(); j++) {
                JSONObject module = modules.optJSONObject(j);
                if ("module".equals(module.optString("type"))) {
                    moduleClasses.put(module.optString("name"), module.optString("class"));
                }
            }
            String hooksClass = plugin.optString("hooksClass");
            if (!hooksClass.isEmpty()) {
                try {
                    UniAppHookProxy hook = (UniAppHookProxy) Class.forName(hooksClass).getDeclaredConstructor().newInstance();
                    if (mainProcess) {
                        hook.onCreate(application);
                    } else {
                        hook.onSubProcessCreate(application);
                    }
                } catch (ReflectiveOperationException e) {
                    Log.e("DCUniMPSDK", "hooks class " + hooksClass, e);
                }
            }
        }
    }

    /** A new instance of the module registered under name, or null when none is. */
    public UniModule createModule(String name) {
        String className = moduleClasses.get(name);
        if (className == null) {
            return null;
        }
        try {
            return (UniModule) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            Log.e("DCUniMPSDK", "module " + name + " " + className, e);
            return null;
        }
    }

    /**
     * Opens the mini-program's screen; the returned IUniMP is running while that screen lives.
     */
    public IUniMP openUniMP(Context context, String appid, UniMPOpenConfiguration configuration) throws Exception {
        if (this.context == null) {
            throw new IllegalStateException("DCUniMPSDK is not initialized");
        }
        Intent intent = new Intent(context, AppActivity.class);
        intent.putExtra(AppActivity.EXTRA_APPID, appid);
        if (configuration != null && configuration.splashClass != null) {
            intent.putExtra(AppActivity.EXTRA_SPLASH_CLASS, configuration.splashClass.getName());
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        return () -> AppActivity.isRunning(appid);
    }
}
