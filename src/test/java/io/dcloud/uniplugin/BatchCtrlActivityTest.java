package io.dcloud.uniplugin;

import static io.dcloud.uniplugin.NativePageOpsTest.count;
import static io.dcloud.uniplugin.NativePageOpsTest.opened;
import static io.dcloud.uniplugin.NativePageOpsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import io.dcloud.uniplugin.manager.CacheManager;
import stub.backend.CloudPhoneServer;
import uni.dcloud.io.uniplugin_module.R;

/**
 * Batch control as TestModule.gotoBatchCtrl opens it: the group's phones to pick, their connect
 * info fetched into CacheManager, and the controller driving them together.
 */
@RunWith(RobolectricTestRunner.class)
public class BatchCtrlActivityTest {
    private PluginHost host;
    private File phoneLog;
    /**
     * A second server that a test starts when it needs other data or a fresh start; it stays null
     * unless a test sets it, and tearDown stops it.
     */
    private CloudPhoneServer other;

    @Before
    public void setUp() throws Exception {
        phoneLog = File.createTempFile("mci", ".log");
        // Each test gets a fresh log file, so counts read from it cover only this test's phones.
        System.setProperty("mci.log", phoneLog.getAbsolutePath());
        host = PluginHost.open();
        TestModule.unlockControll();
    }

    @After
    public void tearDown() throws Exception {
        NativePageOpsTest.closeAll();
        host.close();
        if (other != null) {
            other.stop();
        }
    }

    @Test
    public void groupPhonesAllSelectedStartDrivesEveryPhoneWithOneTouch() throws Exception {
        BatchCtrlActivity batch = open("1");
        RecyclerView list = loaded(batch, 2);
        // A loaded group starts with every phone checked, so the first tap on select-all clears
        // both rows and switches the text to its select-all wording.
        assertTrue(checked(list, 0) && checked(list, 1));
        TextView selectAll = batch.findViewById(R.id.tv_selectAll);
        selectAll.performClick();
        assertEquals("全选设备", selectAll.getText().toString());
        waitFor(() -> !checked(list, 0) && !checked(list, 1));
        batch.findViewById(R.id.btnStart).performClick();
        // Start with nothing picked only shows this toast; the second tap on select-all then picks
        // both phones again.
        assertEquals("请选择需要控制的云手机", ShadowToast.getTextOfLatestToast());
        selectAll.performClick();
        assertEquals("取消全选", selectAll.getText().toString());

        batch.findViewById(R.id.btnStart).performClick();
        Intent[] ctrl = new Intent[1];
        // A one-element array lets the lambda keep the intent it found, because a captured local
        // must be effectively final.
        waitFor(() -> (ctrl[0] = shadowOf(batch).getNextStartedActivity()) != null);
        assertEquals(NativePageActivity.class.getName(), ctrl[0].getComponent().getClassName());
        assertTrue(ctrl[0].getBooleanExtra(NativePageActivity.KEY_USE_CACHE, false));
        // Sorted, so the check does not depend on the order in which the cache holds the pad
        // codes.
        assertEquals(List.of("VMS10001", "VMS10002"), CacheManager.getInstance().getPadCodeList().stream().sorted().toList());

        ActivityController<NativePageActivity> page = Robolectric.buildActivity(NativePageActivity.class, ctrl[0]).setup();
        opened.add(page);
        ViewGroup views = page.get().findViewById(R.id.sdkViewParent);
        // The last child of sdkViewParent is drawn on top, so it is the view a real finger would
        // hit first.
        View top = views.getChildAt(views.getChildCount() - 1);
        long now = SystemClock.uptimeMillis();
        top.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 20, 0));
        String phone = new String(Files.readAllBytes(phoneLog.toPath()));
        // One ACTION_DOWN on the controller reaches both selected phones, so the shared log holds
        // two touch lines with action 0.
        assertEquals(2, count(phone, "touch action=0"));
    }

    @Test
    public void moreThan25SelectedIsRefused() throws Exception {
        StringBuilder phones = new StringBuilder();
        // Builds 26 phones of group 1, named P1 to P26 with pad codes VMS91 to VMS926, which is
        // one more than the limit the toast names.
        for (int i = 1; i <= 26; i++) {
            phones.append(i > 1 ? "," : "").append("{\"id\":").append(i).append(",\"name\":\"P").append(i)
                    .append("\",\"padcode\":\"VMS9").append(i).append("\",\"group_id\":\"1\",\"root_permission\":\"UNROOT\"}");
        }
        Path data = Files.createTempFile("phones", ".json");
        Files.writeString(data, "{\"user\":{\"id\":1},\"phones\":[" + phones + "]}");
        // The server is started on port 0 and its address is read back with baseUrl(), so the
        // plug-in is pointed at wherever it ended up.
        other = CloudPhoneServer.start(0, data);
        host.module.setupSDK(other.baseUrl(), PluginHost.AUTH_CODE, null);
        BatchCtrlActivity batch = open("1");
        loaded(batch, 26);
        batch.findViewById(R.id.btnStart).performClick();
        assertEquals("手机端一次性最多群控25台，请分批群控或使用电脑版", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(batch).getNextStartedActivity());
    }

    @Test
    public void failedLoadShowsTheRetryTextThatReloads() throws Exception {
        // Stopping the host's server before opening makes the first list load fail, which shows
        // the no-data text.
        host.server.stop();
        BatchCtrlActivity batch = open("1");
        View noData = batch.findViewById(R.id.tv_noData);
        waitFor(() -> noData.getVisibility() == View.VISIBLE);
        other = CloudPhoneServer.start(0);
        host.module.setupSDK(other.baseUrl(), PluginHost.AUTH_CODE, null);
        // Tapping the no-data text loads again, now from the server just started, and the list
        // fills with its two phones.
        noData.performClick();
        loaded(batch, 2);
        assertEquals(View.GONE, noData.getVisibility());
    }

    @Test
    public void failedConnectInfoClosesTheLoadingDialogAndSaysSo() throws Exception {
        BatchCtrlActivity batch = open("1");
        loaded(batch, 2);
        // The list has already loaded, so only the later connect-info request meets the stopped
        // server.
        host.server.stop();
        batch.findViewById(R.id.btnStart).performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        // The loading dialog is taken right after the tap, and it must be closed once the request
        // fails.
        waitFor(() -> !loading.isShowing());
        assertEquals("云手机连接参数获取失败", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(batch).getNextStartedActivity());
    }

    /**
     * Opens the screen as the mini-program does: gotoBatchCtrl must answer success and leave a
     * started intent on the host screen, which is then built and set up.
     */
    private BatchCtrlActivity open(String group) {
        PluginHost.Callback callback = new PluginHost.Callback();
        host.module.gotoBatchCtrl(group, callback);
        assertEquals("{\"code\":\"success\"}", callback.last());
        ActivityController<BatchCtrlActivity> c =
                Robolectric.buildActivity(BatchCtrlActivity.class, shadowOf(host.screen).getNextStartedActivity()).setup();
        opened.add(c);
        return c.get();
    }

    /**
     * Waits until the adapter holds exactly this many phones and the first row has a view holder,
     * so the rows are bound before they are read.
     */
    private static RecyclerView loaded(BatchCtrlActivity batch, int phones) {
        RecyclerView list = batch.findViewById(R.id.phoneRv);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == phones
                && list.findViewHolderForAdapterPosition(0) != null);
        return list;
    }

    private static boolean checked(RecyclerView list, int position) {
        // The row must be bound, otherwise findViewHolderForAdapterPosition returns null and this
        // throws.
        return ((CheckBox) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.cb_phone)).isChecked();
    }
}
