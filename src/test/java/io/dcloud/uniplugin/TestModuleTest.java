package io.dcloud.uniplugin;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * TestModule's methods, called as the mini-program calls them through the host.
 */
@RunWith(RobolectricTestRunner.class)
public class TestModuleTest {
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
        assertEquals("{\"code\":\"success\"}", callback.last());
        assertEquals("{\"code\":\"success\"}", host.module.testSyncFunc().toString());
    }
}
