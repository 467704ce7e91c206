/*
 * Checks that app.initSDK hands the application to ModuleIniter. Before the call ModuleIniter
 * holds some other object or none, and afterwards it holds the very same VPApplication;
 * write-storage permission is granted before initialising.
 */
package io.dcloud.uniplugin;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.brilaza.vpmall.app.VPApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host reads assets/dcloud_uniplugins.json when it initialises and calls the registered
 * hook, ModuleIniter, with the app.
 */
@RunWith(RobolectricTestRunner.class)
public class ModuleIniterHookTest {

    @Test
    public void hostInitialisationRunsModuleIniterOnCreate() {
        VPApplication app = (VPApplication) RuntimeEnvironment.getApplication();
        // assertNotSame also passes for null, so a ModuleIniter with nothing stored yet is
        // accepted.
        assertNotSame(app, ModuleIniter.getApplication());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        app.initSDK();
        assertSame(app, ModuleIniter.getApplication());
    }
}
