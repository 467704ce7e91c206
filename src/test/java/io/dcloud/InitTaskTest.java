/*
 * Starts the host's mini-program screen on Robolectric with a splash that records what it sees,
 * and checks the order InitTask keeps. Right after create, the screen is registered as running and
 * has its log tag, but the modules are not yet ready. Only after the main looper has run its
 * posted work is the splash closed, with the modules already ready, and the app id shown in the
 * content view.
 */
package io.dcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.dcloud.feature.sdk.Interface.IDCUniMPAppSplashView;

/**
 * The host's mini-program screen runs InitTask when it is created; its callback marks the modules
 * ready and then shows the mini-program, closing the splash.
 */
@RunWith(RobolectricTestRunner.class)
public class InitTaskTest {
    /**
     * Static so that the splash, which the screen creates from its class name, can report back;
     * null means onCloseSplash never ran.
     */
    static Boolean readyWhenShown;

    /** A splash that notes, when the screen closes it, whether the modules were ready. */
    public static class Splash implements IDCUniMPAppSplashView {
        @Override
        public View getSplashView(Context context, String appid, String appName, String extraData) {
            return new View(context);
        }

        @Override
        public void onCloseSplash(ViewGroup viewGroup) {
            readyWhenShown = AppActivity.modulesReady;
        }
    }

    @Test
    public void screenCreationRunsInitTaskWhoseCallbackSetsModulesReadyBeforeShowingTheMiniProgram() {
        // Both statics survive between tests in this JVM, so they are reset before the screen is
        // built.
        AppActivity.modulesReady = false;
        readyWhenShown = null;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppActivity.class)
                .putExtra(AppActivity.EXTRA_APPID, "__UNI__TEST").putExtra(AppActivity.EXTRA_SPLASH_CLASS, Splash.class.getName());
        AppActivity screen = Robolectric.buildActivity(AppActivity.class, intent).create().get();
        assertTrue(AppActivity.isRunning("__UNI__TEST"));
        // The tag is Main_Path_ followed by the app id, so Main_Path_ plus __UNI__TEST gives three
        // underscores in a row.
        assertEquals("Main_Path___UNI__TEST", screen.logTag);
        assertFalse(AppActivity.modulesReady);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Boolean.TRUE, readyWhenShown);
        ViewGroup root = (ViewGroup) screen.findViewById(android.R.id.content);
        assertEquals("__UNI__TEST", ((TextView) ((ViewGroup) root.getChildAt(0)).getChildAt(0)).getText().toString());
    }
}
