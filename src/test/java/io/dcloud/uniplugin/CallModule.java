/*
 * Works as a one-off driver rather than a check: it asserts nothing and prints what happens. Once
 * the host screen is up, it finds TestModule's annotated method by name, builds the arguments from
 * the parameter types and invokes it. It then builds whatever screen the call started for a
 * result, runs the looper for three seconds and saves a picture. System properties choose the
 * method, its arguments and the server, with defaults when they are unset.
 */
package io.dcloud.uniplugin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.Utils;
import com.brilaza.vpmall.MainActivity;
import com.brilaza.vpmall.Screens;
import com.brilaza.vpmall.utils.SPManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;

import io.dcloud.AppActivity;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

/**
 * Does the host's part of a mini-program call of TestModule (the host can't run its JavaScript):
 * starts the app as the launcher does with consent already given, lets the host open its
 * mini-program screen, sets the plug-in up against the cloud-phone service at call.server (as the
 * mini-program does first), then calls call.method with the JSON array call.args, prints each
 * callback's JSON and saves target/call-&lt;method&gt;.png of the screen the call opened.
 * Run it with the README's call command (it is not part of the test run).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CallModule {

    @Test
    public void call() throws Exception {
        String name = System.getProperty("call.method", "testAsyncFunc");
        JSONArray args = JSON.parseArray(System.getProperty("call.args", "[]"));
        // With no properties set, it calls testAsyncFunc with no arguments against a server on
        // local port 8090.
        String server = System.getProperty("call.server", "http://127.0.0.1:8090");

        Application app = RuntimeEnvironment.getApplication();
        Utils.init(app);
        // Consent and the two permissions are stored first, so MainActivity goes straight on to
        // the mini-program screen, whose intent is then its next started activity.
        SPManager.savePrivacyTips(true);
        SPManager.saveRequestPermissions(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent open = shadowOf(main).getNextStartedActivity();
        AppActivity screen = Robolectric.buildActivity(AppActivity.class, open).setup().get();
        // One second of looper and clock time lets the screen's asynchronous start finish before
        // anything else is read.
        run(Duration.ofSeconds(1));
        ShadowActivity host = shadowOf(screen);
        // Drains every screen started for a result so far, so the one read after the call can only
        // come from the call itself.
        while (host.getNextStartedActivityForResult() != null) {
            // screens opened before the call
        }
        TestModule module = (TestModule) screen.getModule("TestModule");
        module.setupSDK(server, "demo-auth-code", null);
        System.out.println("mini-program " + open.getStringExtra(AppActivity.EXTRA_APPID) + " set up against " + server);

        Method method = null;
        // If several public methods share the name, the last annotated one in getMethods order
        // wins, and that order is not specified.
        for (Method m : TestModule.class.getMethods()) {
            if (m.getName().equals(name) && m.isAnnotationPresent(UniJSMethod.class)) {
                method = m;
            }
        }
        if (method == null) {
            throw new IllegalArgumentException("TestModule has no mini-program method " + name);
        }
        Class<?>[] types = method.getParameterTypes();
        Object[] values = new Object[types.length];
        int next = 0;
        // Parameters are filled left to right, and only non-callback parameters use up an element
        // of args. For example, (String, JSONObject, UniJSCallback) with args ["a",{"k":1}] gets
        // "a", the object {"k":1} and a Printer.
        for (int i = 0; i < types.length; i++) {
            if (types[i] == UniJSCallback.class) {
                values[i] = new Printer();
            } else if (types[i] == JSONObject.class) {
                values[i] = args.getJSONObject(next++);
            } else if (types[i] == List.class) {
                // A List parameter takes the next element as a JSON array, turned into a list of
                // strings.
                values[i] = args.getJSONArray(next++).toJavaList(String.class);
            } else {
                // Any other type gets the next element as a string, whatever its JSON type is.
                values[i] = args.getString(next++);
            }
        }
        System.out.println("call: TestModule." + name + " " + args.toJSONString());
        // If the method throws, that surfaces here as an InvocationTargetException and ends the
        // run.
        Object returned = method.invoke(module, values);
        if (method.getReturnType() != void.class) {
            System.out.println("returned: " + JSON.toJSONString(returned));
        }

        // Only screens started for a result are looked at; a screen started the plain way would
        // not be built here.
        ShadowActivity.IntentForResult forResult = host.getNextStartedActivityForResult();
        Intent started = forResult != null ? forResult.intent : null;
        Activity opened = null;
        if (started != null) {
            System.out.println("opened: " + started.getComponent().getClassName() + " " + started.getExtras());
            opened = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
        }
        // Three seconds give the opened screen and any callbacks from other threads time to arrive
        // before the picture is taken.
        run(Duration.ofSeconds(3));
        System.out.println("screen: " + Screens.save("call-" + name).getAbsolutePath());
        // A requestCode below zero means no result was asked for, so a finished screen's result is
        // passed back only when one was.
        if (opened != null && forResult.requestCode >= 0 && opened.isFinishing()) {
            // the screen ended: its result goes back to the mini-program screen as Android does
            ShadowActivity result = shadowOf(opened);
            System.out.println("closed: " + opened.getClass().getName());
            host.receiveResult(started, result.getResultCode(), result.getResultIntent());
        }
    }

    /** Runs the main looper in step with the clock, so answers from other threads arrive. */
    private static void run(Duration duration) throws InterruptedException {
        // Each step moves the looper's clock 50 ms and then really sleeps 50 ms, so one second is
        // 20 steps, and posts from worker threads land in between.
        for (long ms = 0; ms < duration.toMillis(); ms += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /** The mini-program's callback: prints what it is given. */
    private static final class Printer implements UniJSCallback {
        @Override
        public void invoke(Object data) {
            System.out.println("callback: " + JSON.toJSONString(data));
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            // Kept-alive callbacks get their own label, so repeated answers can be told apart from
            // a final one.
            System.out.println("callback (kept): " + JSON.toJSONString(data));
        }
    }
}
