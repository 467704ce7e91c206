/*
 * Builds the fixture every test starts from. It initialises the app's SDK, starts CloudPhoneServer
 * on a free port, opens the AppActivity host screen, and points its TestModule at that server with
 * AUTH_CODE. idle and idleUntil run the main looper, so answers posted from network threads reach
 * the test thread, and Callback records what the module answers.
 */
package io.dcloud.uniplugin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.blankj.utilcode.util.Utils;
import com.brilaza.vpmall.app.VPApplication;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import io.dcloud.AppActivity;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import stub.backend.CloudPhoneServer;

/**
 * The plug-in as the app joins it, for tests: the host initialised by the app, its mini-program
 * screen opened, TestModule got from it by its registered name, and set up against the
 * cloud-phone service's stand-in on a free port.
 */
public final class PluginHost {
    /**
     * The auth code every host passes to setupSDK.
     */
    public static final String AUTH_CODE = "test-auth-code";

    public final CloudPhoneServer server;
    public final AppActivity screen;
    public final TestModule module;

    private PluginHost(CloudPhoneServer server, AppActivity screen, TestModule module) {
        this.server = server;
        this.screen = screen;
        this.module = module;
    }

    public static PluginHost open() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        // utilcodex keeps the first test's application in the same sandbox
        Utils.init(app);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ((VPApplication) app).initSDK();
        // Port 0 lets the system choose a free port, which baseUrl then carries.
        CloudPhoneServer server = CloudPhoneServer.start(0);
        Intent intent = new Intent(app, AppActivity.class).putExtra(AppActivity.EXTRA_APPID, "__UNI__EBBD2F8");
        AppActivity screen = Robolectric.buildActivity(AppActivity.class, intent).setup().get();
        // Runs the work the screen's setup posted before the module is looked up.
        idle();
        TestModule module = (TestModule) screen.getModule("TestModule");
        module.setupSDK(server.baseUrl(), AUTH_CODE, null);
        return new PluginHost(server, screen, module);
    }

    public void close() {
        // Only the server is stopped. The screen and the module's statics stay as they are.
        server.stop();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (answers come from OkHttp's threads). */
    public static void idleUntil(BooleanSupplier condition) {
        // A wall-clock limit of ten seconds. Each loop idles the looper once and sleeps 10 ms.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A mini-program callback that keeps what it was given. */
    public static final class Callback implements UniJSCallback {
        /**
         * invoke and invokeAndKeepAlive both append here, so tests cannot tell which one was
         * called.
         */
        public final List<Object> results = new ArrayList<>();

        @Override
        public void invoke(Object data) {
            results.add(data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            results.add(data);
        }

        public String last() {
            // String.valueOf turns JSONObjects into their JSON text for comparison. Gives null
            // before any answer.
            return results.isEmpty() ? null : String.valueOf(results.get(results.size() - 1));
        }
    }
}
