/*
 * Tests the file explorer and recent-files screens opened from the upload screen, using
 * UploadTestBase helpers to open screens, follow started activities, and read rows, columns and
 * texts. Each test writes files under external storage with a chosen size and modification time.
 * It opens the upload screen for VMS10001 and waits for the phone name, so a phone is selected
 * before either list screen opens. Selection, the five-file cap, folder navigation and upload are
 * driven through clicks. Results are read from the service's recorded tasks or app-store entries
 * and from the stored transfer rows.
 */
package io.dcloud.uniplugin.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.Environment;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import io.dcloud.uniplugin.PluginHost;
import uni.dcloud.io.uniplugin_module.R;

/**
 * The file explorer (FileExploreActivity) and recent files (LastFileActivity), opened from the
 * upload screen with its selected phone.
 */
@RunWith(RobolectricTestRunner.class)
public class FileExploreActivityTest extends UploadTestBase {
    /**
     * Robolectric's external storage root, where the explorer starts, as the current-path text
     * asserts.
     */
    private final File storage = Environment.getExternalStorageDirectory();
    /**
     * Captured once, so relative modification times in a test are measured from the same instant.
     */
    private final long now = System.currentTimeMillis();

    private void file(String path, int size, long modified) throws Exception {
        File file = new File(storage, path);
        // Creates the folders for nested paths such as docs/; for top-level files the parent is
        // the storage root itself.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[size]);
        file.setLastModified(modified);
    }

    private UploadFileActivity uploadScreen() {
        UploadFileActivity upload = openUpload("VMS10001", "1");
        waitText(upload, R.id.tvSelectPhoneName, "云手机01");
        return upload;
    }

    private List<String> uploaded() {
        started(UploadResultActivity.class);
        // Waits for the result screen first, then sorts name@padCode pairs so the order in which
        // uploads finish does not matter.
        return host.server.tasks().stream().map(t -> t.fileName + "@" + t.padCode).sorted().collect(Collectors.toList());
    }

    @Test
    public void explorerListsFoldersFirstTakesAtMostFiveFilesAndUploadsThem() throws Exception {
        file("root.txt", 10, now);
        // The hidden file is expected to be left out of the listing.
        file(".hidden", 10, now);
        for (int i = 1; i <= 6; i++) {
            file("docs/f" + i + ".txt", 1024, now);
        }
        // An empty folder is still listed, after docs and before every file, because folders sort
        // first.
        new File(storage, "zdir").mkdirs();
        uploadScreen().findViewById(R.id.ll_fileExplore).performClick();
        FileExploreActivity explorer = start(FileExploreActivity.class, started(FileExploreActivity.class));
        RecyclerView list = explorer.findViewById(R.id.recycler_view);
        assertEquals(List.of("docs", "zdir", "root.txt"), column(list, R.id.tv_fileName));

        row(list, "docs").performClick();
        // The path text ends with a slash after the folder name.
        assertEquals("当前路径:" + storage.getAbsolutePath() + "/docs/", text(explorer, R.id.tvCurrentPath));
        assertEquals("返回上层", column(list, R.id.tv_fileName).get(0));
        // Six clicks against a cap of five: the sixth is refused with a toast and the count stays
        // at 5.
        for (int i = 1; i <= 6; i++) {
            row(list, "f" + i + ".txt").performClick();
        }
        assertEquals("最多可选择5个文件", ShadowToast.getTextOfLatestToast());
        assertEquals("上传(5)", text(explorer, R.id.btnUpload));
        // Five files of 1024 bytes give 5120 bytes, shown as 5.0KB.
        assertEquals("已选5.0KB", text(explorer, R.id.tvSelectAppSize));
        // Going back up keeps the selection, so the upload below still sends all five.
        row(list, "返回上层").performClick();
        assertEquals(List.of("docs", "zdir", "root.txt"), column(list, R.id.tv_fileName));
        explorer.findViewById(R.id.btnUpload).performClick();
        assertEquals(List.of("f1.txt@VMS10001", "f2.txt@VMS10001", "f3.txt@VMS10001", "f4.txt@VMS10001", "f5.txt@VMS10001"), uploaded());
        // One transfer row is stored for each pushed task.
        assertEquals(5, transferRows().size());
    }

    @Test
    public void inCloudDiskModeTheExplorerUploadsToTheDiskThoughAPhoneIsSelected() throws Exception {
        file("disk.txt", 10, now);
        UploadFileActivity upload = uploadScreen();
        // Switches the upload screen to cloud-disk mode, which the explorer follows even though
        // VMS10001 is selected.
        upload.findViewById(R.id.rb_upload_vd).performClick();
        upload.findViewById(R.id.ll_fileExplore).performClick();
        FileExploreActivity explorer = start(FileExploreActivity.class, started(FileExploreActivity.class));
        row(explorer.findViewById(R.id.recycler_view), "disk.txt").performClick();
        explorer.findViewById(R.id.btnUpload).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // the cloud-disk tip
        started(UploadAppStoreResultActivity.class);
        // Nothing is pushed to the phone; the file appears among the service's app-store entries
        // instead.
        assertTrue(host.server.tasks().isEmpty());
        assertEquals("disk.txt", host.server.appStore().get(0).name);
    }

    @Test
    public void recentFilesAreNewestFirstAndUploadAsSelected() throws Exception {
        // 40L keeps the product in long: 40 × 24 × 60 × 60 × 1000 = 3,456,000,000 ms, which would
        // overflow an int. A file this old is expected to be left out of the recent list.
        file("old.txt", 10, now - 40L * 24 * 60 * 60 * 1000);
        // Lives in a subfolder and is dated 30 s later than now, yet it is listed, ranking below
        // newer.txt at 60 s.
        file("Download/older.txt", 10, now + 30_000);
        file("newer.txt", 10, now + 60_000);
        uploadScreen().findViewById(R.id.ll_lastFiles).performClick();
        LastFileActivity recent = start(LastFileActivity.class, started(LastFileActivity.class));
        RecyclerView list = recent.findViewById(R.id.recycler_view);
        // The recent list is built asynchronously, and its adapter is only set once loading ends.
        PluginHost.idleUntil(() -> list.getAdapter() != null);
        List<String> names = column(list, R.id.tv_fileName);
        // Only the first two names are checked, since other recent files in storage may follow
        // them.
        assertEquals(List.of("newer.txt", "older.txt"), names.subList(0, 2));
        assertEquals(-1, names.indexOf("old.txt"));

        row(list, "older.txt").performClick();
        assertEquals("上传(1)", text(recent, R.id.btnUpload));
        recent.findViewById(R.id.btnUpload).performClick();
        assertEquals(List.of("older.txt@VMS10001"), uploaded());
    }
}
