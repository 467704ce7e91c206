/*
 * Tests the upload screen built from UploadFileActivity and AbsUploadActivity through
 * UploadTestBase helpers. The helpers open it with or without a pad code, drive the phone picker
 * dialog, install fake apps and count the service's calls. Phones load from /Index/listPhones when
 * the screen opens. A pad code preselects its phone, while without one the picker opens and only
 * its OK button commits a selection. App uploads request /Upload/token, send the files and push
 * one task per app and phone, while URL mode pushes the typed address without any upload. Results
 * are read from the service's tasks, app-store entries and stored transfer rows, and the
 * asynchronous steps are awaited with waitText, started and idleUntil.
 */
package io.dcloud.uniplugin.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.UtilsTransActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import io.dcloud.uniplugin.PluginHost;
import io.dcloud.uniplugin.database.PostFileInfo;
import stub.backend.CloudPhoneServer;
import uni.dcloud.io.uniplugin_module.R;

/**
 * The upload screen (UploadFileActivity, AbsUploadActivity): phones, app lists, uploads to
 * phones, the 32-bit check, URL pushes and the errors it checks.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadFileActivityTest extends UploadTestBase {
    /**
     * Shown after the phone's name in brackets when a 64-bit apk is chosen for a phone that
     * refuses it.
     */
    private static final String REFUSED_64 = "机型不支持64位apk上传,请选用星河其他机型，或更换32位安装包";

    /**
     * Waiting for the phone's name ensures the phone list has loaded and the pad code's phone is
     * selected before the test goes on.
     */
    private UploadFileActivity openWith(String padCode, String phoneName) {
        UploadFileActivity upload = openUpload(padCode, "1");
        waitText(upload, R.id.tvSelectPhoneName, phoneName);
        return upload;
    }

    /**
     * Each tap toggles an app, so tapping an already selected app clears it, which later tests
     * rely on.
     */
    private static void tap(UploadFileActivity upload, String... apps) {
        for (String name : apps) {
            row(upload.findViewById(R.id.installRv), name).performClick();
        }
    }

    private static void urlUpload(UploadFileActivity upload, String url) {
        // Switches the screen into URL mode before the address is typed.
        upload.findViewById(R.id.ll_fileSwitch).performClick();
        ((EditText) upload.findViewById(R.id.etFileUrl)).setText(url);
        upload.findViewById(R.id.btnUpload).performClick();
    }

    @Test
    public void openingForAGroupSelectsThePhoneAndListsInstalledAndStoredApps() throws Exception {
        installApp("Two", null, 0);
        installApp("Sys", null, ApplicationInfo.FLAG_SYSTEM);
        apk(new File(Environment.getExternalStorageDirectory(), "Download/one.apk"), "One", null);
        UploadFileActivity upload = openWith("VMS10002", "云手机02");
        assertEquals("已选择的云手机(1)", text(upload, R.id.tvSelectPhoneNum));
        // With a pad code given, no picker dialog is shown.
        assertNull(ShadowDialog.getLatestDialog());
        waitText(upload, R.id.tvInstallTitle, "已安装(2)"); // the app itself and Two, not the system app
        row(upload.findViewById(R.id.installRv), "Two");
        waitText(upload, R.id.tvNotInstallTitle, "未安装(1)");
        row(upload.findViewById(R.id.notInstallRv), "One");
    }

    @Test
    public void withoutPadCodeThePickerOpensAndOnlyOkCommitsItsSelection() {
        UploadFileActivity upload = openUploadWithoutPadCode("0");
        Dialog picker = phonePicker();
        // The service's default list holds four phones.
        assertEquals(4, ((RecyclerView) picker.findViewById(R.id.phoneRv)).getAdapter().getItemCount());
        TextView selectAll = picker.findViewById(R.id.tv_selectAll);
        assertEquals("全选", selectAll.getText().toString());
        selectAll.performClick();
        assertEquals("取消全选", selectAll.getText().toString());
        // Cancel discards the select-all, so none stays selected.
        picker.findViewById(R.id.tv_cancel).performClick();
        assertEquals("已选择的云手机(0)", text(upload, R.id.tvSelectPhoneNum));

        upload.findViewById(R.id.tv_look_phone).performClick();
        picker = phonePicker();
        picker.findViewById(R.id.tv_selectAll).performClick();
        picker.findViewById(R.id.tv_ok).performClick();
        assertEquals("已选择的云手机(4)", text(upload, R.id.tvSelectPhoneNum));
    }

    @Test
    public void aRecycledPhoneRowDoesNotTickThePhoneItShowedBefore() {
        UploadFileActivity upload = openUploadWithoutPadCode("0");
        Dialog picker = phonePicker();
        RecyclerView list = picker.findViewById(R.id.phoneRv);
        row(list, "VMS10002").performClick();
        RecyclerView.Adapter adapter = list.getAdapter();
        // A fresh holder is bound to an unticked phone and then rebound to the ticked one. A count
        // of 1 after OK shows that rebinding changed no phone's selection.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(holder, 0); // VMS10001, not ticked
        adapter.bindViewHolder(holder, 1); // the same row scrolled to VMS10002, ticked
        picker.findViewById(R.id.tv_ok).performClick();
        assertEquals("已选择的云手机(1)", text(upload, R.id.tvSelectPhoneNum));
    }

    @Test
    public void leavingBeforeThePhonesArriveOpensNoPicker() throws Exception {
        ActivityController<UploadFileActivity> screen = Robolectric.buildActivity(UploadFileActivity.class,
                new Intent(host.screen, UploadFileActivity.class)).create();
        screen.destroy();
        // The screen is destroyed before the phones arrive. The test waits for the single list
        // call, then gives a late answer time to land.
        PluginHost.idleUntil(() -> calls(host.server, "/Index/listPhones") == 1);
        Thread.sleep(300);
        PluginHost.idle();
        // Once the screen is gone, the answer opens no picker dialog.
        assertFalse(ShadowDialog.getLatestDialog() instanceof AppCompatDialog);
    }

    @Test
    public void phonesArePagedAndASilentLoadIsTriedAtMostFourTimes() throws Exception {
        StringBuilder phones = new StringBuilder();
        // 65 phones, which the screen must gather over exactly three list calls.
        for (int i = 1; i <= 65; i++) {
            phones.append(i > 1 ? "," : "").append("{\"id\":").append(i).append(",\"name\":\"P").append(i)
                    .append("\",\"padcode\":\"ACP").append(i).append("\",\"group_id\":\"1\"}");
        }
        CloudPhoneServer many = serviceWith(phones.toString());
        try {
            openUploadWithoutPadCode("1");
            assertEquals(65, ((RecyclerView) phonePicker().findViewById(R.id.phoneRv)).getAdapter().getItemCount());
            assertEquals(3, calls(many, "/Index/listPhones"));
        } finally {
            many.stop();
        }

        // A base URL ending in /gone makes every later call fail, so the silent load on open gives
        // up after four tries without a toast.
        host.module.setupSDKConfig(host.server.baseUrl() + "/gone", null);
        UploadFileActivity upload = openUpload("VMS10001", "1");
        PluginHost.idleUntil(() -> calls(host.server, "/gone/Index/listPhones") == 4);
        Thread.sleep(300);
        PluginHost.idle();
        assertEquals(4, calls(host.server, "/gone/Index/listPhones"));
        assertFalse(toastShown("手机列表获取失败"));
        upload.findViewById(R.id.tv_look_phone).performClick(); // asked for: the failure is shown
        waitToast("手机列表获取失败");
    }

    @Test
    public void twoAppsGoUpThroughQiniuAndArePushedToTwoPhonesPerApiType() throws Exception {
        File one = installApp("One", null, 0);
        File two = installApp("Two", null, 0);
        UploadFileActivity upload = openUploadWithoutPadCode("0");
        // Selects two phones, which are then pushed with different apiType values.
        pickPhones(phonePicker(), "VMS10001", "ACP30001");
        tap(upload, "One", "Two");
        assertEquals("上传(2)", text(upload, R.id.btnUpload));
        upload.findViewById(R.id.btnUpload).performClick();
        started(UploadResultActivity.class);

        List<CloudPhoneServer.Task> tasks = host.server.tasks();
        // each push carries the cloud disk's address of its file, which serves the uploaded bytes
        assertEquals(host.server.appStore().stream().map(e -> e.downUrl).sorted().collect(Collectors.toList()),
                tasks.stream().map(t -> t.fileUrl).distinct().sorted().collect(Collectors.toList()));
        for (CloudPhoneServer.Task t : tasks) {
            assertTrue(t.fileUrl, t.fileUrl.startsWith(host.server.baseUrl() + "/"));
            try (InputStream in = new URL(t.fileUrl).openStream()) {
                assertArrayEquals(Files.readAllBytes((t.fileName.equals("One.apk") ? one : two).toPath()), in.readAllBytes());
            }
        }
        // Pushes go app by app; VMS10001 gets apiType new and ACP30001 gets old, and every push
        // asks for auto-install.
        assertEquals(List.of("One.apk@VMS10001@new", "One.apk@ACP30001@old", "Two.apk@VMS10001@new", "Two.apk@ACP30001@old"),
                tasks.stream().map(t -> t.fileName + "@" + t.padCode + "@" + t.apiType).collect(Collectors.toList()));
        assertTrue(tasks.stream().allMatch(t -> t.autoInstall == 1));
        List<PostFileInfo> rows = transferRows();
        assertEquals(tasks.stream().map(t -> t.taskId + "").sorted().collect(Collectors.toList()),
                rows.stream().map(PostFileInfo::getTaskId).sorted().collect(Collectors.toList()));
        for (PostFileInfo row : rows) {
            // Each row of a successful push is expected to carry status 5.
            assertEquals(5, (int) row.getTaskStatus());
            // Rows store the phone's display name, so ACP30001 appears as 云手机04.
            assertEquals(row.getPadCode().equals("VMS10001") ? "云手机01" : "云手机04", row.getName());
        }
    }

    @Test
    public void a64BitApkIsRefusedForACombo4PhoneAndA32BitOrPureJavaOneGoesUp() throws Exception {
        installApp("One", "arm64-v8a", 0);
        installApp("Arm", "armeabi-v7a", 0);
        installApp("Java", null, 0);
        UploadFileActivity upload = openWith("VMS10002", "云手机02");
        tap(upload, "One");
        upload.findViewById(R.id.btnUpload).performClick();
        // The refusal happens before any upload starts, so no token is requested.
        assertEquals("[云手机02]" + REFUSED_64, ShadowToast.getTextOfLatestToast());
        assertEquals(0, calls(host.server, "/Upload/token"));
        // One is toggled off while Arm and Java are added, and the armeabi-v7a and native-free
        // apks both go up.
        tap(upload, "One", "Arm", "Java");
        upload.findViewById(R.id.btnUpload).performClick();
        started(UploadResultActivity.class);
        assertEquals(List.of("Arm.apk", "Java.apk"), host.server.tasks().stream().map(t -> t.fileName).collect(Collectors.toList()));
    }

    @Test
    public void aPhoneOfType4WithoutComboIsCheckedToo() throws Exception {
        installApp("One", "arm64-v8a", 0);
        // A phone with phone_type id 4 and no combo field is refused in the same way.
        CloudPhoneServer service = serviceWith("{\"id\":1,\"name\":\"T4\",\"padcode\":\"ACP1\",\"group_id\":\"1\",\"phone_type\":{\"id\":4}}");
        try {
            UploadFileActivity upload = openWith("ACP1", "T4");
            tap(upload, "One");
            upload.findViewById(R.id.btnUpload).performClick();
            assertEquals("[T4]" + REFUSED_64, ShadowToast.getTextOfLatestToast());
        } finally {
            service.stop();
        }
    }

    @Test
    public void urlModePushesTheTypedAddressWithHttpAddedAndNoUpload() {
        urlUpload(openWith("VMS10001", "云手机01"), "127.0.0.1/a.apk");
        started(UploadResultActivity.class);
        CloudPhoneServer.Task task = host.server.tasks().get(0);
        assertEquals("http://127.0.0.1/a.apk@网络地址文件@VMS10001@new", task.fileUrl + "@" + task.fileName + "@" + task.padCode + "@" + task.apiType);
        assertEquals(0, calls(host.server, "/Upload/token"));
        PostFileInfo row = transferRows().get(0);
        assertEquals("http://127.0.0.1/a.apk", row.getFileUrl());
        assertEquals(task.taskId + "", row.getTaskId());
    }

    @Test
    public void missingPhoneFileOrAddressIsRefusedWithTheScreensMessages() throws Exception {
        File gone = installApp("Gone", null, 0);
        UploadFileActivity upload = openUploadWithoutPadCode("0");
        // Cancelling leaves no phone selected, which the explorer button then refuses.
        phonePicker().findViewById(R.id.tv_cancel).performClick();
        upload.findViewById(R.id.ll_fileExplore).performClick();
        assertEquals("请先选择需要上传的云手机", ShadowToast.getTextOfLatestToast());
        // The refusal opens the picker again, and it is cancelled once more.
        phonePicker().findViewById(R.id.tv_cancel).performClick();

        tap(upload, "Gone");
        // Deleted after it was selected, so the upload only finds out at the existence check.
        assertTrue(gone.delete());
        upload.findViewById(R.id.btnUpload).performClick();
        // With no phone selected, the phone check fails first, even though the file is already
        // gone.
        assertEquals("请选择上传的云手机", ShadowToast.getTextOfLatestToast());
        pickPhones(phonePicker(), "ACP30001");
        upload.findViewById(R.id.btnUpload).performClick();
        assertEquals("文件" + gone.getPath() + "不存在", ShadowToast.getTextOfLatestToast());
        // The missing-file failure ends with the progress dialog hidden.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Toggles Gone off, leaving no app selected.
        tap(upload, "Gone");
        upload.findViewById(R.id.btnUpload).performClick();
        assertEquals("请选择需要上传的应用", ShadowToast.getTextOfLatestToast());
        urlUpload(upload, "");
        assertEquals("请输入上传文件地址", ShadowToast.getTextOfLatestToast());
        assertTrue(host.server.tasks().isEmpty());
    }

    @Test
    public void refusedStorageStopsTheUploadButNotTheFileExplorer() throws Exception {
        installApp("One", null, 0);
        // Only storage is denied, which the upload needs before it can read the apk.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        UploadFileActivity upload = openWith("VMS10001", "云手机01");
        tap(upload, "One");
        upload.findViewById(R.id.btnUpload).performClick();
        // The upload's own storage request uses code 1000, and no token is requested while it is
        // unanswered.
        assertEquals(1000, shadowOf(upload).getLastRequestedPermission().requestCode);
        PluginHost.idle();
        assertEquals(0, calls(host.server, "/Upload/token"));

        upload.findViewById(R.id.ll_fileExplore).performClick();
        // The explorer's storage request goes through utilcodex's UtilsTransActivity; denying it
        // still opens the explorer and shows a toast.
        start(UtilsTransActivity.class, started(UtilsTransActivity.class)).onRequestPermissionsResult(1,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        started(FileExploreActivity.class);
        assertTrue(toastShown("文件浏览需要存储权限"));
    }

    @Test
    public void leavingDuringAnUploadShowsNoMoreProgressAndTheUploadGoesOn() throws Exception {
        installApp("One", null, 0);
        installApp("Two", null, 0);
        UploadFileActivity upload = openWith("VMS10001", "云手机01");
        tap(upload, "One", "Two");
        upload.findViewById(R.id.btnUpload).performClick();
        leave(upload);
        // Both pushes still reach the service after the screen is left.
        PluginHost.idleUntil(() -> host.server.tasks().size() == 2);
        PluginHost.idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void serviceFailuresEndTheUploadWithAToastAndKeepFailedPushRows() throws Exception {
        installApp("One", null, 0);
        UploadFileActivity upload = openWith("VMS10001", "云手机01");
        // Redirected after the phones have loaded, so the picker data stays and only the upload's
        // service calls fail.
        host.module.setupSDKConfig(host.server.baseUrl() + "/gone", null);
        tap(upload, "One");
        upload.findViewById(R.id.btnUpload).performClick();
        PluginHost.idleUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("上传文件失败（"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // URL mode skips the upload, so the push itself reaches the failing address, and its row
        // is kept with task id --- and status 8.
        urlUpload(upload, "http://127.0.0.1/a.apk");
        started(UploadResultActivity.class);
        PostFileInfo row = transferRows().get(0);
        assertEquals("---@8@VMS10001", row.getTaskId() + "@" + row.getTaskStatus() + "@" + row.getPadCode());
    }
}
