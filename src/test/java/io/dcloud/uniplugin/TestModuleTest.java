/*
 * Calls TestModule's public methods on the module that a fresh PluginHost registers, as the
 * mini-program would. It checks what each method answers through a recording Callback, which
 * screens it starts and with which extras, and what CloudPhoneServer receives. newProcess clears
 * two statics to mimic an app restart, and callService makes one real service call, so a test can
 * check which server and auth code were used.
 */
package io.dcloud.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.blankj.utilcode.util.UtilsTransActivity;
import com.nortetec.play.Util;

import net.grandcentrix.tray.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.uniplugin.fankui.FeedbackActivity;
import io.dcloud.uniplugin.upload.UploadFileActivity;
import io.dcloud.uniplugin.upload.UploadTestActivity;
import io.dcloud.uniplugin.utils.InterfaceFactory;
import stub.backend.CloudPhoneServer;
import stub.onekey.OneKeyLogin;

/**
 * TestModule's methods, called as the mini-program calls them through the host.
 */
@RunWith(RobolectricTestRunner.class)
public class TestModuleTest {
    /**
     * Compared as JSON text, so key order and spacing must match exactly.
     */
    private static final String SUCCESS = "{\"code\":\"success\"}";
    private static final String FAILED = "{\"code\":\"failed\"}";
    /**
     * Parsed before comparing, so this one does not depend on key order.
     */
    private static final String UNAVAILABLE = "{\"result\":\"failed\",\"code\":1001,\"msg\":\"一键登录不可用\"}";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private PluginHost host;

    @Before
    public void setUp() throws Exception {
        host = PluginHost.open();
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void testFunctionsAnswerSuccess() {
        PluginHost.Callback callback = new PluginHost.Callback();
        host.module.testAsyncFunc(null, callback);
        // No idling before the check, so the async answer has already arrived when testAsyncFunc
        // returns.
        assertEquals(SUCCESS, callback.last());
        assertEquals(SUCCESS, host.module.testSyncFunc().toString());
    }

    @Test
    public void setupSdkConfigMovesLaterCallsToTheNewBaseAndAnEmptyOneKeepsIt() throws Exception {
        // A second server on its own port, used to see where later calls go.
        CloudPhoneServer other = CloudPhoneServer.start(0);
        try {
            PluginHost.Callback callback = new PluginHost.Callback();
            host.module.setupSDKConfig(other.baseUrl(), callback);
            assertEquals("{\"result\":\"success\"}", callback.last());
            // An empty base with no callback must neither throw nor undo the switch to the other
            // server.
            host.module.setupSDKConfig("", null);
            callService();
            // The one call reached the other server, and the host's server saw nothing.
            assertEquals("/Login/getUserInfo", other.calls().get(0).path());
            assertTrue(host.server.calls().isEmpty());
        } finally {
            other.stop();
        }
    }

    @Test
    public void setupSdkSavesTheCodeForEveryCallAndInitialisesThePlaySdkOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Clears the init flag first, so the setupSDK below is the one that initialises the play
        // SDK.
        newProcess();
        PluginHost.Callback callback = new PluginHost.Callback();
        host.module.setupSDK(host.server.baseUrl(), "code-1", callback);
        assertEquals("{\"result\":\"success\"}", callback.last());
        assertSame(app, Util.sApplication);
        // With sApplication cleared, a second setupSDK leaves it null, so the play SDK is
        // initialised only once per process.
        Util.sApplication = null;
        try {
            host.module.setupSDK(host.server.baseUrl(), "", null);
            assertNull(Util.sApplication);
        } finally {
            // Restored for whatever runs after this test in the same sandbox.
            Util.sApplication = app;
        }
        // the app restarts: the code is read back from its preferences
        newProcess();
        // The empty code from the second call did not overwrite code-1 in the stored preferences.
        assertEquals("code-1", new AppPreferences(app).getString("apiAuthCode", ""));
        callService();
        // After the mimicked restart, the first call carries the stored code as its apiAuth.
        assertEquals("code-1", host.server.calls().get(0).apiAuth());
    }

    @Test
    public void getAppInfoReadsAnApkAndFailsForOtherPaths() throws Exception {
        File manifest = folder.newFile("AndroidManifest.xml");
        Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"com.example.sample\" android:versionCode=\"7\" android:versionName=\"1.2.3\"><application/></manifest>");
        File apk = new File(folder.getRoot(), "sample.apk");
        // Builds a minimal APK with the aapt tool. This needs aapt on the PATH and the framework
        // resources at that path, and the tool must exit with 0.
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start();
        assertEquals(0, aapt.waitFor());
        PluginHost.Callback callback = new PluginHost.Callback();
        host.module.getAppInfo(apk.getPath(), callback);
        // Parsed before comparing, so field order in the answer does not matter, but versionCode
        // must be a number.
        assertEquals(JSON.parseObject("{\"packageName\":\"com.example.sample\",\"versionName\":\"1.2.3\",\"versionCode\":7,\"result\":\"success\"}"),
                callback.results.get(0));
        // An empty path and a file that is not an APK each answer failed.
        host.module.getAppInfo("", callback);
        host.module.getAppInfo(manifest.getPath(), callback);
        assertEquals("[{\"result\":\"failed\"}, {\"result\":\"failed\"}]", callback.results.subList(1, 3).toString());
    }

    @Test
    public void gotoMethodsOpenTheirScreensWithExtrasAndFailWithoutAnActivity() {
        PluginHost.Callback callback = new PluginHost.Callback();
        ShadowActivity screen = shadowOf(host.screen);
        host.module.gotoNativeUpload("VMS10001", "1", callback);
        Intent upload = screen.getNextStartedActivity();
        assertEquals(UploadFileActivity.class.getName(), upload.getComponent().getClassName());
        assertEquals(List.of("VMS10001"), upload.getStringArrayListExtra("KEY_PAD_CODE"));
        assertEquals("1", upload.getStringExtra("KEY_GROUP_ID"));
        host.module.gotoFeedback("10001", callback);
        Intent feedback = screen.getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), feedback.getComponent().getClassName());
        assertEquals("10001", feedback.getStringExtra("KEY_USER_ID"));
        host.module.gotoBatchCtrl("2", callback);
        Intent batch = screen.getNextStartedActivity();
        assertEquals(BatchCtrlActivity.class.getName(), batch.getComponent().getClassName());
        assertEquals("2", batch.getStringExtra("KEY_GROUP_ID"));
        host.module.gotoNativePage(callback);
        // gotoNativePage always sends group "0".
        assertEquals("0", screen.getNextStartedActivity().getStringExtra("KEY_GROUP_ID"));
        assertEquals(List.of(SUCCESS, SUCCESS, SUCCESS, SUCCESS), strings(callback.results));

        TestModule unbound = new TestModule();
        // An instance built on the Application rather than an Activity, so no screen can be
        // started from it.
        unbound.mUniSDKInstance = new UniSDKInstance(host.screen.getApplication());
        PluginHost.Callback failed = new PluginHost.Callback();
        unbound.gotoNativeUpload("VMS10001", "1", failed);
        unbound.gotoFeedback("10001", failed);
        unbound.gotoBatchCtrl("2", failed);
        unbound.gotoNativePage(failed);
        // Each goto answers failed, and the host screen records no start.
        assertEquals(List.of(FAILED, FAILED, FAILED, FAILED), strings(failed.results));
        assertNull(screen.getNextStartedActivity());
    }

    @Test
    public void controllerOpensForResultOnceInTwoSecondsAndAnswersItsUpdatesAndResultOnce() {
        TestModule.unlockControll();
        PluginHost.Callback callback = new PluginHost.Callback();
        ShadowActivity screen = shadowOf(host.screen);
        host.module.gotoNativeController(List.of("101"), List.of("VMS10001"), "1", List.of(), callback);
        ShadowActivity.IntentForResult open = screen.getNextStartedActivityForResult();
        assertEquals(NativePageActivity.class.getName(), open.intent.getComponent().getClassName());
        // The controller opens for result with TestModule.REQUEST_CODE, which the host uses to
        // route the result.
        assertEquals(TestModule.REQUEST_CODE, open.requestCode);
        assertEquals(List.of("101"), open.intent.getStringArrayListExtra("KEY_PHONE_ID"));
        assertEquals(List.of("VMS10001"), open.intent.getStringArrayListExtra("KEY_PAD_CODE"));
        assertEquals("1", open.intent.getStringExtra("KEY_GROUP_ID"));
        assertEquals(List.of(), open.intent.getStringArrayListExtra("KEY_CONNECT_PARAMS"));
        host.module.gotoNativeController(List.of("101"), List.of("VMS10001"), "1", List.of(), callback);
        // A second call at once is ignored, starts nothing, and leaves the callback without an
        // answer.
        assertNull(screen.getNextStartedActivityForResult());
        // After two seconds of looper time the lock has expired and the next call opens again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        host.module.gotoNativeController(List.of("101"), List.of("VMS10001"), "1", List.of(), callback);
        open = screen.getNextStartedActivityForResult();

        // Forwarded to the caller while the page is open, ahead of the result.
        TestModule.callbackOpe(JSON.parseObject("{\"ope\":\"connected\"}"));
        // with no connect parameters the controller ends at once with -1
        ActivityController<NativePageActivity> page = Robolectric.buildActivity(NativePageActivity.class, open.intent).setup();
        ShadowActivity result = shadowOf(page.get());
        assertTrue(page.get().isFinishing());
        // The result is delivered twice, before and after destroy, yet only one finish answer
        // appears.
        screen.receiveResult(open.intent, result.getResultCode(), result.getResultIntent());
        page.destroy();
        screen.receiveResult(open.intent, result.getResultCode(), result.getResultIntent());
        assertEquals(List.of("{\"ope\":\"connected\"}", "{\"ope\":\"finish\",\"errorCode\":-1}"), strings(callback.results));
    }

    @Test
    public void controllerOpenIgnoredByTheLockLeavesTheResultWithTheFirstCaller() {
        TestModule.unlockControll();
        PluginHost.Callback first = new PluginHost.Callback();
        PluginHost.Callback ignored = new PluginHost.Callback();
        ShadowActivity screen = shadowOf(host.screen);
        host.module.gotoNativeController(List.of("101"), List.of("VMS10001"), "1", List.of(), first);
        Intent open = screen.getNextStartedActivityForResult().intent;
        // Within the lock window, so nothing is started for this caller.
        host.module.gotoNativeController(List.of("102"), List.of("VMS10002"), "1", List.of(), ignored);
        ActivityController<NativePageActivity> page = Robolectric.buildActivity(NativePageActivity.class, open).setup();
        screen.receiveResult(open, shadowOf(page.get()).getResultCode(), shadowOf(page.get()).getResultIntent());
        page.destroy();
        // The finish goes to the first caller, and the ignored caller gets nothing.
        assertEquals(List.of("{\"ope\":\"finish\",\"errorCode\":-1}"), strings(first.results));
        assertEquals(List.of(), ignored.results);
    }

    @Test
    public void onePassFetchAndOnePassAnswerTheServicesUnavailability() {
        PluginHost.Callback fetch = new PluginHost.Callback();
        PluginHost.Callback pass = new PluginHost.Callback();
        // With no token obtained yet, both methods answer the unavailable error with code 1001.
        host.module.onePassFetch(fetch);
        host.module.onePass(pass);
        assertEquals(JSON.parseObject(UNAVAILABLE), fetch.results.get(0));
        assertEquals(JSON.parseObject(UNAVAILABLE), pass.results.get(0));
    }

    @Test
    public void uploadTestScreenAsksTwoPermissionsThenPrefetchesAndSignsInByItsButton() {
        PluginHost.Callback fetch = new PluginHost.Callback();
        PluginHost.Callback pass = new PluginHost.Callback();
        host.module.onePassFetch(fetch);
        host.module.onePass(pass);
        Application app = RuntimeEnvironment.getApplication();
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};
        // Denied at first, so the screen must ask for them through the library's transparent
        // request screen.
        shadowOf(app).denyPermissions(permissions);
        OneKeyLogin.setTokenForTest("token-1");
        try {
            Activity screen = Robolectric.buildActivity(UploadTestActivity.class).setup().get();
            PluginHost.idle();
            // The request screen was started from the application, not from the upload screen.
            Intent request = shadowOf(app).getNextStartedActivity();
            Activity trans = Robolectric.buildActivity(UtilsTransActivity.class, request).setup().get();
            // Both permissions are asked for in one request.
            assertEquals(List.of(permissions), List.of(shadowOf(trans).getLastRequestedPermission().requestedPermissions));
            View button = screen.findViewById(uni.dcloud.io.uniplugin_module.R.id.btnOnePass);
            // Fetch has only its first answer so far, so nothing is prefetched before the
            // permissions are granted.
            assertEquals(1, fetch.results.size());
            shadowOf(app).grantPermissions(permissions);
            // Granting both runs the prefetch, which answers with the token and shows the sign-in
            // button.
            trans.onRequestPermissionsResult(1, permissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
            PluginHost.idle();
            String token = "{\"result\":\"success\",\"token\":\"token-1\"}";
            assertEquals(JSON.parseObject(token), fetch.results.get(1));
            assertEquals(View.VISIBLE, button.getVisibility());
            // Clicking the button answers onePass with the same token.
            button.performClick();
            assertEquals(JSON.parseObject(token), pass.results.get(1));
        } finally {
            // Cleared so later tests see one-key login unavailable again.
            OneKeyLogin.setTokenForTest(null);
        }
    }

    /** The statics of a newly started process: no preferences opened yet, the play SDK not initialised. */
    private static void newProcess() throws ReflectiveOperationException {
        for (Field field : new Field[]{TestModule.class.getDeclaredField("appPreferences"), ModuleIniter.class.getDeclaredField("isInit")}) {
            field.setAccessible(true);
            // Boolean flags go back to false and other fields to null, which is how they start in
            // a new process.
            field.set(null, field.getType() == boolean.class ? false : null);
        }
    }

    /** One call to the cloud-phone service, answered. */
    private static void callService() {
        AtomicBoolean answered = new AtomicBoolean();
        // The answer's outcome is ignored. Only the fact that the call reached a server matters.
        InterfaceFactory.getUserInfo((success, msg, info) -> answered.set(true));
        PluginHost.idleUntil(answered::get);
    }

    private static List<String> strings(List<Object> results) {
        // String.valueOf gives each result's JSON text.
        return results.stream().map(String::valueOf).toList();
    }
}
