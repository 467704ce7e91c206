/*
 * Drives the upload screen, opened through PluginHost, into the transfer list and the cloud disk
 * screens. It checks what those screens show against the calls, tasks and app store entries that
 * the CloudPhoneServer records. The transfer test stores a row before the list opens, then
 * advances the main looper's clock so the list's next poll reaches final statuses. The disk tests
 * call the SwipeRefreshLayout's private listener directly, because no pull gesture is simulated.
 * Every test relies on UploadTestBase emptying the transfer table first and destroying every
 * screen it started afterwards.
 */
package io.dcloud.uniplugin.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import io.dcloud.uniplugin.PluginHost;
import io.dcloud.uniplugin.TestModule;
import io.dcloud.uniplugin.database.DatabaseHolder;
import io.dcloud.uniplugin.database.PostFileInfo;
import stub.backend.CloudPhoneServer;
import uni.dcloud.io.uniplugin_module.R;

/**
 * The transfer list (UploadResultActivity) and the cloud disk (UploadAppStoreResultActivity), as
 * the upload screen opens them.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadResultActivityTest extends UploadTestBase {

    /**
     * Clicks the positive button of whichever AlertDialog was shown last. It must therefore follow
     * the click that opens the confirmation; otherwise an earlier dialog's button would be
     * pressed.
     */
    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void transferListPollsEvery5sUntilInstalledOrFailedNewestFirstAndClears() {
        UploadFileActivity upload = openUpload("VMS10001", "1");
        waitText(upload, R.id.tvSelectPhoneName, "云手机01");
        // Switches the upload screen to URL input, so the address typed into etFileUrl next is
        // what the upload button pushes.
        upload.findViewById(R.id.ll_fileSwitch).performClick();
        ((EditText) upload.findViewById(R.id.etFileUrl)).setText("http://127.0.0.1/a.apk");
        upload.findViewById(R.id.btnUpload).performClick();
        // Keeps the intent the upload screen used to request the transfer list, so the list opens
        // with the same extras.
        Intent open = started(UploadResultActivity.class);
        // as an earlier look at the list stored it: installing (6), which the next query still answers
        PostFileInfo pushed = transferRows().get(0);
        // Status 6 is written back over the stored row before the list's first query, which is why
        // the first column read below shows the installing text.
        pushed.setTaskStatus(6);
        DatabaseHolder.getDatabase().postFileInfoDao().insert(pushed);
        UploadResultActivity transfers = start(UploadResultActivity.class, open);

        RecyclerView list = transfers.findViewById(R.id.recycler_view);
        // Waits until the service has counted two /Ycloud/yCloud requests before reading the
        // status column.
        PluginHost.idleUntil(() -> calls(host.server, "/Ycloud/yCloud") == 2);
        assertEquals(List.of("安装中"), column(list, R.id.tv_taskStatus));
        // Advancing the main looper's clock by 5 seconds fires the list's next poll; that poll
        // turns the row into the installed state and shows the pushed toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitToast("文件已推送到云手机");
        View row = rows(list).get(0);
        // The expected row reads, in order: status, phone name, file kind, pad code, the task id
        // from the server's first task, the URL, and the auto-install flag as text.
        assertEquals(List.of("安装成功", "云手机01", "网络地址文件", "VMS10001", host.server.tasks().get(0).taskId + "", "http://127.0.0.1/a.apk", "否"),
                List.of(text(row, R.id.tv_taskStatus), text(row, R.id.tv_name), text(row, R.id.tv_fileName), text(row, R.id.tv_padcode),
                        text(row, R.id.tv_taskId), text(row, R.id.tv_filePath), text(row, R.id.tv_autoInstall)));
        // Only the shape yyyy-MM-dd HH:mm:ss is checked, because the value comes from the clock.
        assertTrue(text(row, R.id.tv_time).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

        // an older row whose task the service doesn't know: it fails, below the newer one
        PostFileInfo older = new PostFileInfo();
        older.setTaskId("999");
        older.setPadCode("ACP39999");
        // An auto-install value of 1 is shown as the yes text asserted on the second row below.
        older.setAutoInstall(1);
        // A time of 1000 ms is far older than the pushed row, so the newest-first query places
        // this row second.
        older.setTime(1000L);
        older.setTaskStatus(5);
        // The insert happens while the list observes the table, so the list requeries and polls
        // task 999, which the service doesn't know.
        DatabaseHolder.getDatabase().postFileInfoDao().insert(older);
        waitToast("文件推送到云手机失败");
        assertEquals(List.of("安装成功", "安装失败"), column(list, R.id.tv_taskStatus));
        assertEquals("是", text(rows(list).get(1), R.id.tv_autoInstall));

        // Clearing asks for confirmation first. Only after confirm is the table emptied and the
        // empty-state view shown.
        transfers.findViewById(R.id.tv_clear).performClick();
        confirm();
        PluginHost.idleUntil(() -> transfers.findViewById(R.id.ll_noData).getVisibility() == View.VISIBLE);
        assertTrue(transferRows().isEmpty());
    }

    @Test
    public void aPullWhoseUserInfoFailsStopsTheSpinner() throws Exception {
        // An empty userId makes the disk screen fetch user info first. Under the /gone prefix,
        // that request is the one the test expects to fail.
        TestModule.userId = "";
        host.module.setupSDKConfig(host.server.baseUrl() + "/gone", null);
        UploadAppStoreResultActivity disk = start(UploadAppStoreResultActivity.class, new Intent(host.screen, UploadAppStoreResultActivity.class));
        // This first request comes from the screen's opening load, before any pull.
        PluginHost.idleUntil(() -> calls(host.server, "/gone/Login/getUserInfo") == 1);
        SwipeRefreshLayout swipe = disk.findViewById(R.id.swipeLayout);
        swipe.setRefreshing(true);
        // mListener is SwipeRefreshLayout's private listener. Setting the layout refreshing and
        // invoking the listener is what a finished pull gesture does.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        PluginHost.idleUntil(() -> calls(host.server, "/gone/Login/getUserInfo") == 2);
        // idleUntil stops once the second request has been counted, not once it is answered. The
        // sleep gives the failed answer time to be posted before the last idle runs it.
        Thread.sleep(300);
        PluginHost.idle();
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void cloudDiskModeUploadsWithoutPushAndTheDiskListCopiesRefreshesAndDeletes() throws Exception {
        // Installs "Disk" with no native library, so it appears in the installed-apps list that
        // the upload screen offers.
        installApp("Disk", null, 0);
        UploadFileActivity upload = openUpload("VMS10001", "1");
        waitText(upload, R.id.tvSelectPhoneName, "云手机01");
        // Cloud-disk mode hides the phone list and relabels the record link, as the next two
        // assertions check.
        upload.findViewById(R.id.rb_upload_vd).performClick();
        assertEquals(View.GONE, upload.findViewById(R.id.ll_vp_list).getVisibility());
        assertEquals("云盘记录", text(upload, R.id.tv_upload_list));
        row(upload.findViewById(R.id.installRv), "Disk").performClick();
        upload.findViewById(R.id.btnUpload).performClick();
        AlertDialog tips = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("上传到云盘", shadowOf(tips).getTitle().toString());
        confirm();
        UploadAppStoreResultActivity disk = start(UploadAppStoreResultActivity.class, started(UploadAppStoreResultActivity.class));
        // No push task is created in this mode. The server only gained an app store entry.
        assertTrue(host.server.tasks().isEmpty());
        CloudPhoneServer.AppEntry entry = host.server.appStore().get(0);

        View row = row(disk.findViewById(R.id.recycler_view), "Disk");
        // Task id and file path are joined with "@" so that one assertion compares both against
        // the server's entry.
        assertEquals(entry.id + "@" + entry.downUrl, text(row, R.id.tv_taskId) + "@" + text(row, R.id.tv_filePath));
        // The tip appears because UploadTestBase reset upload_vdisk_tips to false.
        assertTrue(toastShown("长按文件记录可以删除云盘文件"));
        row.performClick();
        assertEquals(entry.downUrl, app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("文件下载地址已复制到剪贴板", ShadowToast.getTextOfLatestToast());

        // pulling down: the layout refreshes and calls its listener
        long loads = calls(host.server, "/Index/listAppStore");
        SwipeRefreshLayout swipe = disk.findViewById(R.id.swipeLayout);
        swipe.setRefreshing(true);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        PluginHost.idleUntil(() -> !swipe.isRefreshing());
        assertEquals(loads + 1, calls(host.server, "/Index/listAppStore"));

        // A long click asks for confirmation before deleting the entry from the service.
        row.performLongClick();
        confirm();
        waitToast("云盘文件删除成功");
        PluginHost.idleUntil(() -> disk.findViewById(R.id.ll_noData).getVisibility() == View.VISIBLE);
        assertTrue(host.server.appStore().isEmpty());
    }
}
