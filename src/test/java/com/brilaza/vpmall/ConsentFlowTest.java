package com.brilaza.vpmall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.Utils;
import com.blankj.utilcode.util.UtilsTransActivity;
import com.brilaza.vpmall.app.VPApplication;
import com.brilaza.vpmall.ui.PrivacyPolicyActivity;
import com.brilaza.vpmall.utils.SPManager;
import com.umeng.commonsdk.UMConfigure;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

import io.dcloud.AppActivity;

@RunWith(RobolectricTestRunner.class)
public class ConsentFlowTest {

    private static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};

    /**
     * utilcodex keeps its application and SPUtils across tests in the same sandbox: bind it to
     * this test's application and start with fresh data.
     */
    @Before
    public void freshAppData() {
        Utils.init(RuntimeEnvironment.getApplication());
        SPUtils.getInstance("privacy").clear(true);
    }

    @Test
    public void firstStartAgreeingOpensPermissionDialogThenMiniProgram() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog privacy = shownDialog();
        privacy.findViewById(R.id.button).performClick();
        Dialog permission = shownDialog();
        assertTrue(permission != privacy);
        shadowOf(main.getApplication()).grantPermissions(PERMISSIONS);
        permission.findViewById(R.id.button).performClick();
        idle();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("__UNI__EBBD2F8", open.getStringExtra(AppActivity.EXTRA_APPID));
        assertEquals(MainActivity.MySplashView.class.getName(), open.getStringExtra(AppActivity.EXTRA_SPLASH_CLASS));
        Robolectric.buildActivity(AppActivity.class, open).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(main.isFinishing());
    }

    @Test
    public void deniedPermissionsStillOpenTheMiniProgram() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shownDialog().findViewById(R.id.button).performClick();
        shownDialog().findViewById(R.id.button).performClick();
        idle();
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(UtilsTransActivity.class.getName(), request.getComponent().getClassName());
        Activity trans = Robolectric.buildActivity(UtilsTransActivity.class, request).setup().get();
        trans.onRequestPermissionsResult(1, PERMISSIONS, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        idle();
        assertMiniProgramOpened(main);
    }

    @Test
    public void decliningPrivacyOrPermissionDialogStillOpensTheMiniProgram() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shownDialog().findViewById(R.id.tv_close).performClick();
        idle();
        assertMiniProgramOpened(main);

        SPManager.savePrivacyTips(false);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shownDialog().findViewById(R.id.button).performClick();
        shownDialog().findViewById(R.id.tv_close).performClick();
        idle();
        assertMiniProgramOpened(main);
    }

    @Test
    @Config(shadows = ShadowUMConfigure.class, instrumentedPackages = "com.umeng.commonsdk")
    public void decliningPrivacyIsReportedAndKeepsAnalyticsOffOnLaterStarts() {
        Robolectric.buildActivity(MainActivity.class).setup();
        shownDialog().findViewById(R.id.tv_close).performClick();
        idle();
        assertEquals(Boolean.FALSE, ShadowUMConfigure.policyGranted);
        ShadowLog.clear();
        VPApplication.getInstance().onCreate();
        assertTrue(ShadowLog.getLogsForTag("VPApplication").isEmpty());
    }

    /** Keeps the privacy answer that the app hands the analytics SDK. */
    @Implements(UMConfigure.class)
    public static class ShadowUMConfigure {
        static Boolean policyGranted;

        @Implementation
        protected static void submitPolicyGrantResult(Context context, boolean granted) {
            policyGranted = granted;
        }
    }

    @Test
    public void laterStartsGoStraightToTheMiniProgram() {
        SPManager.savePrivacyTips(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertNull(ShadowDialog.getLatestDialog());
        assertMiniProgramOpened(main);
    }

    @Test
    public void privacyLinksOpenThePolicyPages() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView text = shownDialog().findViewById(R.id.tv_permission_tip_first);
        ClickableSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        String[] titles = {"用户协议", "隐私政策"};
        for (int i = 0; i < links.length; i++) {
            links[i].onClick(text);
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(PrivacyPolicyActivity.class.getName(), intent.getComponent().getClassName());
            PrivacyPolicyActivity page = Robolectric.buildActivity(PrivacyPolicyActivity.class, intent).setup().get();
            assertEquals(titles[i], ((TextView) page.findViewById(R.id.tv_title)).getText().toString());
            page.findViewById(R.id.iv_back).performClick();
            assertTrue(page.isFinishing());
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dialog on screen once its show animation has run. */
    private static Dialog shownDialog() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static void assertMiniProgramOpened(Activity main) {
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("__UNI__EBBD2F8", open.getStringExtra(AppActivity.EXTRA_APPID));
    }
}
