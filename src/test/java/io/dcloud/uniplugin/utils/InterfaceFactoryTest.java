/*
 * Exercises InterfaceFactory's network calls against the CloudPhoneServer that PluginHost starts.
 * It checks the parsed results, the server's recorded calls, tasks, app store entries and
 * feedback, and that every listener runs on the main thread. Each call receives a Result listener
 * through any or ok, which idle PluginHost until the listener has run. Upload tests build real
 * APK, PNG and text files in a temporary folder. One test swaps OKHttpManager's private client by
 * reflection to fail a storage part, then restores it. TestModule.userId and the saved auth code
 * are static state that tests set before calling.
 */
package io.dcloud.uniplugin.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import net.grandcentrix.tray.AppPreferences;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.ResponseBody;

import io.dcloud.uniplugin.PluginHost;
import io.dcloud.uniplugin.TestModule;
import io.dcloud.uniplugin.entity.AppStoreList;
import io.dcloud.uniplugin.entity.AppStoreResultInfo;
import io.dcloud.uniplugin.entity.CommandResult;
import io.dcloud.uniplugin.entity.DeviceParamResult;
import io.dcloud.uniplugin.entity.DeviceParams;
import io.dcloud.uniplugin.entity.FeedbackExtendItem;
import io.dcloud.uniplugin.entity.FeedbackParams;
import io.dcloud.uniplugin.entity.FeedbackResult;
import io.dcloud.uniplugin.entity.FileUploadResult;
import io.dcloud.uniplugin.entity.ImageUploadResult;
import io.dcloud.uniplugin.entity.PhoneInfo;
import io.dcloud.uniplugin.entity.PhoneList;
import io.dcloud.uniplugin.entity.RestartRemotePlayParams;
import io.dcloud.uniplugin.entity.RestartRemotePlayResult;
import io.dcloud.uniplugin.entity.TaskParams;
import io.dcloud.uniplugin.entity.TaskParamsResult;
import stub.backend.CloudPhoneServer;

/**
 * Every InterfaceFactory call the screens use, against the cloud-phone service's stand-in after
 * TestModule.setupSDK.
 */
@RunWith(RobolectricTestRunner.class)
public class InterfaceFactoryTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private PluginHost host;

    @Before
    public void setUp() throws Exception {
        // A new host per test; tearDown closes it.
        host = PluginHost.open();
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void phoneCallsCarryHeadersAndAnswerOnMainThread() {
        Map<String, String> page = new HashMap<>();
        page.put("group_id", "0");
        page.put("size", "3");
        page.put("page", "1");
        // With size 3 over four phones, page 1 holds three phones, and page 2 starts with the
        // fourth, ACP30001.
        PhoneList first = ok(l -> InterfaceFactory.getListPhone(page, l));
        page.put("page", "2");
        PhoneList second = ok(l -> InterfaceFactory.getListPhone(page, l));
        assertEquals(4, first.getCount());
        assertEquals(3, first.getList().size());
        assertEquals("VMS10001", first.getList().get(0).getPadcode());
        assertEquals("ACP30001", second.getList().get(0).getPadcode());

        PhoneInfo info = ok(l -> InterfaceFactory.getInfoPhone("101", l));
        assertEquals("VMS10001", info.getPadcode());
        // The raw response carries a sessionId. A refresh must return a different one.
        String session = JsonParser.parseString(info.getResponse()).getAsJsonObject().get("sessionId").getAsString();
        PhoneInfo refreshed = ok(l -> InterfaceFactory.refreshPhoneInfo("101", l));
        assertNotEquals(session, JsonParser.parseString(refreshed.getResponse()).getAsJsonObject().get("sessionId").getAsString());

        PhoneInfo rooted = ok(l -> InterfaceFactory.rootPhone("101", InterfaceFactory.PERMISSION_ROOT, l));
        assertEquals("ROOT", rooted.getRoot_permission());
        // The server's own state is checked too, not only the returned PhoneInfo.
        assertEquals("ROOT", host.server.rootPermission("VMS10001"));
        PhoneInfo unrooted = ok(l -> InterfaceFactory.rootPhone("101", InterfaceFactory.PERMISSION_UNROOT, l));
        assertEquals("UNROOT", unrooted.getRoot_permission());
        assertEquals("UNROOT", host.server.rootPermission("VMS10001"));

        CommandResult reboot = ok(l -> InterfaceFactory.rebootPhone("VMS10001", l));
        CommandResult reset = ok(l -> InterfaceFactory.resetPhone("VMH20001", l));
        RestartRemotePlayParams restart = new RestartRemotePlayParams();
        restart.setPadCodes(List.of("VMS10001", "VMS10002"));
        RestartRemotePlayResult restarted = ok(l -> InterfaceFactory.restartRemotePlay(restart, l));
        List<String> sent = new ArrayList<>();
        // Tasks are listed in creation order. Restarting remote play creates one task per pad code
        // in the params.
        for (CloudPhoneServer.Task t : host.server.tasks()) {
            sent.add(t.act + " " + t.padCode);
        }
        assertEquals(List.of("distribute/device/reboot VMS10001", "distribute/device/reset VMH20001",
                "command/pad/restart-remote-play VMS10001", "command/pad/restart-remote-play VMS10002"), sent);

        // Nine calls: two list pages, info, refresh, two root changes, reboot, reset and one
        // restart for both pads.
        assertEquals(9, host.server.calls().size());
        for (CloudPhoneServer.Call call : host.server.calls()) {
            // Each assertion is labelled with the call's path, so a failure names the request
            // without the headers.
            assertEquals(call.path(), PluginHost.AUTH_CODE, call.apiAuth());
            assertEquals(call.path(), HttpValues.HEADER_ACCESS_TOKEN_VALUE, call.accessToken());
        }
    }

    @Test
    public void qiniuUploadsOfApkAndPlainFileAreListedOnCloudDisk() throws Exception {
        // An empty userId makes the upload fetch user info first. That fetch sets userId to the
        // server's 10001, as checked next.
        TestModule.userId = "";
        List<Integer> progress = new ArrayList<>();
        File pushed = apk();
        Result<FileUploadResult> apk = any(l -> InterfaceFactory.uploadFileToQiNiu(pushed, true, progress::add, l));
        assertTrue(apk.msg, apk.success);
        assertEquals("10001", TestModule.userId);
        assertEquals(0, (int) progress.get(0));
        assertEquals(100, (int) progress.get(progress.size() - 1));
        // With the user known, the order is token, then the upload callback, then the icon.
        assertEquals(List.of("/Login/getUserInfo", "/Upload/token", "/Upload/qiniuCallback", "/Upload/icon"), paths());
        assertTrue(host.server.appStore().get(0).iconUrl != null);

        File plain = file("notes.txt", "plain file");
        // A null progress listener is accepted.
        FileUploadResult txt = ok(l -> InterfaceFactory.uploadFileToQiNiu(plain, true, null, l));
        assertEquals(plain.getName(), txt.getFileName());

        AppStoreList store = ok(l -> InterfaceFactory.getListAppStore("10001", l));
        List<AppStoreList.AppStoreInfo> listed = store.getList();
        assertEquals(2, listed.size());
        assertEquals("Pushed", listed.get(0).getName());
        assertEquals(apk.data.getFileUrl(), listed.get(0).getDown_url());
        assertEquals("notes.txt", listed.get(1).getName());
        // Looking up by package and version name finds the one APK entry.
        List<AppStoreResultInfo> same = ok(l -> InterfaceFactory.checkAppStore("com.example.pushed", "1.2.3", l));
        assertEquals(1, same.size());
        String id = String.valueOf(listed.get(1).getId());
        // The listener receives the ids that were deleted.
        List<String> deleted = ok(l -> InterfaceFactory.delAppStore(id, l));
        assertEquals(List.of(id), deleted);
        store = ok(l -> InterfaceFactory.getListAppStore("10001", l));
        assertEquals(1, store.getList().size());
    }

    @Test
    public void minioUploadPutsPartsCompletesAndRecordsApp() throws Exception {
        // With userId already set, no getUserInfo call appears in the paths below.
        TestModule.userId = "10001";
        List<Integer> progress = new ArrayList<>();
        File pushed = apk();
        Result<FileUploadResult> r = any(l -> InterfaceFactory.uploadFileToMino(pushed, true, progress::add, l));
        assertTrue(r.msg, r.success);
        assertEquals(100, (int) progress.get(progress.size() - 1));
        // Parts are PUT, one POST completes the multipart upload, and then the app and its icon
        // are recorded.
        assertEquals(List.of("/Upload/token", "PUT /minio", "POST /minio", "/Upload/appStore", "/Upload/icon"), paths());
        CloudPhoneServer.AppEntry entry = host.server.appStore().get(0);
        assertEquals("com.example.pushed", entry.packageName);
        assertEquals(r.data.getFileUrl(), entry.downUrl);
        assertTrue(entry.iconUrl != null);
        // The name is built from package, versionName and versionCode: com.example.pushed, 1.2.3
        // and 3.
        assertEquals("com.example.pushed_1.2.3_3.apk", r.data.getFileName());
    }

    @Test
    public void minioUploadLeavesNoFileOpen() throws Exception {
        TestModule.userId = "10001";
        File plain = file("notes.txt", "plain file");
        Result<FileUploadResult> r = any(l -> InterfaceFactory.uploadFileToMino(plain, true, null, l));
        assertEquals("文件上传失败，未获取到APK信息", r.msg); // parts sent and merged; not an APK
        // /proc/self/fd lists this process's open descriptors on Linux. A canonical path equal to
        // the file's means it is still open.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertNotEquals(plain.getCanonicalPath(), fd.getCanonicalPath());
        }
    }

    @Test
    public void minioPartFailureEndsUploadWithoutMerge() throws Exception {
        TestModule.userId = "10001";
        File big = tmp.newFile("big.bin");
        try (RandomAccessFile raf = new RandomAccessFile(big, "rw")) {
            raf.setLength(20 * 1024 * 1024 + 4096); // two parts
        }
        // client is OKHttpManager's private OkHttpClient, replaced here and put back in the
        // finally block.
        Field field = OKHttpManager.class.getDeclaredField("client");
        field.setAccessible(true);
        OkHttpClient plain = (OkHttpClient) field.get(OKHttpManager.getInstance());
        CountDownLatch failed = new CountDownLatch(1);
        // newBuilder copies the client and shares its dispatcher and pools. Only the added
        // interceptor differs.
        OkHttpClient client = plain.newBuilder().addInterceptor(chain -> {
            String part = chain.request().url().queryParameter("partNumber");
            if ("1".equals(part)) { // storage refuses part 1; part 2 goes on after that failure
                return new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1)
                        .code(500).message("Internal Server Error").body(ResponseBody.create("", null)).build();
            }
            try {
                // Part 2 waits up to five seconds for the listener's countDown, so it runs after
                // the failure has been reported. Other requests wait zero seconds and proceed at
                // once.
                failed.await("2".equals(part) ? 5 : 0, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            return chain.proceed(chain.request());
        }).build();
        field.set(OKHttpManager.getInstance(), client);
        try {
            List<Boolean> results = new CopyOnWriteArrayList<>();
            InterfaceFactory.uploadFileToMino(big, true, null, (success, msg, data) -> {
                results.add(success);
                failed.countDown();
            });
            // Waiting for the listener is not enough on its own. Part 2 must also finish before
            // the check that no merge POST was sent.
            PluginHost.idleUntil(() -> !results.isEmpty() && client.dispatcher().runningCallsCount() == 0);
            // One more idle delivers anything the finished calls posted, so a second listener call
            // would show up in results.
            PluginHost.idle();
            // Exactly one call, and it reports failure.
            assertEquals(List.of(false), results);
            assertFalse(paths().contains("POST /minio"));
        } finally {
            field.set(OKHttpManager.getInstance(), plain);
        }
    }

    @Test
    public void selfServerPlainAndFeedbackUploads() throws Exception {
        TestModule.userId = "10001";
        List<Integer> progress = new ArrayList<>();
        File pushed = apk();
        Result<FileUploadResult> app = any(l -> InterfaceFactory.uploadFileToSelfServer(pushed, true, progress::add, l));
        assertTrue(app.msg, app.success);
        assertEquals(100, (int) progress.get(progress.size() - 1));
        assertEquals("com.example.pushed", host.server.appStore().get(0).packageName);
        assertTrue(host.server.appStore().get(0).iconUrl != null);

        progress.clear();
        File plain = file("report.bin", "0123456789");
        // The progress list was cleared above, so this checks that the plain upload itself reached
        // 100.
        FileUploadResult up = ok(l -> InterfaceFactory.uploadFile(plain, false, progress::add, l));
        assertEquals(100, (int) progress.get(progress.size() - 1));
        assertEquals("report.bin", up.getFileName());
        File voucher = png("voucher.png");
        ImageUploadResult img = ok(l -> InterfaceFactory.uploadImg(voucher, l));
        assertTrue(img.getUrl().endsWith("voucher.png"));
        FeedbackParams feedback = new FeedbackParams();
        feedback.setContent("黑屏");
        feedback.setExtendsList(List.of(new FeedbackExtendItem("image", img.getUrl())));
        FeedbackResult sent = ok(l -> InterfaceFactory.feedback(feedback, l));
        // The server stores the feedback JSON as sent. The image item's value must be the URL that
        // uploadImg returned.
        assertEquals(img.getUrl(), host.server.feedback().get(0).getAsJsonArray("extendsList").get(0).getAsJsonObject().get("value").getAsString());
    }

    @Test
    public void pushedFileIsInstalledOnKnownPadAndFailsOnUnknown() {
        DeviceParams params = new DeviceParams();
        params.setPadCodes(List.of("VMS10001", "VMS99999"));
        params.setFileUrl(host.server.baseUrl() + "/files/app/1/a.apk");
        params.setFileName("a.apk");
        params.setAutoInstall(1);
        List<String> taskIds = new ArrayList<>();
        DeviceParamResult pushed = ok(l -> InterfaceFactory.postFileTOVMPhone(params, "new", l));
        // One task id per pad code, the known pad first.
        pushed.getData().forEach(t -> taskIds.add(t.getTaskId()));
        assertEquals(2, taskIds.size());
        assertEquals("a.apk", host.server.tasks().get(0).fileName);
        int status = 0;
        // Polls at most five times and stops once the known pad's task reaches 7. The unknown
        // pad's task must answer 8 on every poll.
        for (int i = 0; i < 5 && status != 7; i++) {
            TaskParamsResult query = ok(l -> InterfaceFactory.queryTaskResult(new TaskParams(taskIds), "new", l));
            List<TaskParamsResult.TaskResult> results = query.getData();
            status = results.get(0).getTaskStatus();
            assertEquals(8, (int) results.get(1).getTaskStatus());
        }
        assertEquals(7, status);
    }

    @Test
    public void refusalAndOutageReachListenerAsFailure() throws Exception {
        Map<String, String> page = Map.of("group_id", "0", "size", "30", "page", "1");
        // no code saved (setupSDK keeps the saved one when given none)
        Field prefs = TestModule.class.getDeclaredField("appPreferences");
        prefs.setAccessible(true);
        ((AppPreferences) prefs.get(null)).put("apiAuthCode", "");
        Result<PhoneList> refused = any(l -> InterfaceFactory.getListPhone(page, l));
        assertFalse(refused.success);
        assertEquals("Api-Auth 为空，请先调用 setupSDK 设置授权码", refused.msg);

        // Closing the host stops the server, so the next calls fail at the network level.
        host.close();
        Result<PhoneList> down = any(l -> InterfaceFactory.getListPhone(page, l));
        assertFalse(down.success);
        assertTrue(down.msg, down.msg.startsWith("网络或服务器错误["));
        // An empty userId means the upload must fetch user info first, and that fetch is what
        // fails.
        TestModule.userId = "";
        File plain = file("a.txt", "a");
        Result<FileUploadResult> upload = any(l -> InterfaceFactory.uploadFileToQiNiu(plain, true, null, l));
        assertFalse(upload.success);
        assertTrue(upload.msg, upload.msg.startsWith("用户信息获取失败"));
    }

    // ---- helpers

    /** What a listener was given; it must be called on the main thread. */
    private static final class Result<T> implements OnResultListener<T> {
        /**
         * Set last in onResult, after the other fields, so a reader that sees done true also sees
         * them.
         */
        volatile boolean done;
        boolean success;
        String msg;
        T data;

        @Override
        public void onResult(boolean success, String msg, T t) {
            // A failure here throws inside the main looper's run of the callback.
            assertEquals("listener on main thread", Looper.getMainLooper(), Looper.myLooper());
            this.success = success;
            this.msg = msg;
            this.data = t;
            done = true;
        }
    }

    /** Runs the call, waits for its listener, which must report success, and gives its data. */
    private static <T> T ok(Consumer<OnResultListener<T>> call) {
        Result<T> r = any(call);
        assertTrue(r.msg, r.success);
        return r.data;
    }

    /** Runs the call and waits for its listener. */
    private static <T> Result<T> any(Consumer<OnResultListener<T>> call) {
        Result<T> r = new Result<>();
        // The call only starts the request. The listener runs while PluginHost idles.
        call.accept(r);
        PluginHost.idleUntil(() -> r.done);
        return r;
    }

    /** The service calls made, by path ("PUT /minio" for storage). */
    private List<String> paths() {
        List<String> paths = new ArrayList<>();
        for (CloudPhoneServer.Call c : host.server.calls()) {
            // Storage requests are reduced to method plus /minio, so part numbers and object names
            // don't enter the comparison.
            paths.add(c.path().startsWith("/minio/") ? c.method() + " /minio" : c.path());
        }
        return paths;
    }

    private File file(String name, String text) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Files.writeString(f.toPath(), text);
        return f;
    }

    private File png(String name) throws Exception {
        File f = new File(tmp.getRoot(), name);
        // A transparent 4 by 4 PNG.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB), "png", f);
        return f;
    }

    /** A small APK (package com.example.pushed 1.2.3, label Pushed, an icon) made with aapt. */
    private File apk() throws Exception {
        File dir = tmp.newFolder();
        File drawable = new File(dir, "res/drawable");
        drawable.mkdirs();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB), "png", new File(drawable, "icon.png"));
        File manifest = new File(dir, "AndroidManifest.xml");
        Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"com.example.pushed\" android:versionCode=\"3\" android:versionName=\"1.2.3\">"
                + "<application android:label=\"Pushed\" android:icon=\"@drawable/icon\"/></manifest>", StandardCharsets.UTF_8);
        File apk = new File(dir, "pushed.apk");
        // -S compiles res/drawable/icon.png into the APK, so the upload has an icon to send.
        Process p = new ProcessBuilder("aapt", "package", "-M", manifest.getPath(), "-S", new File(dir, "res").getPath(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath())
                .redirectErrorStream(true).start();
        // Reading the output before waitFor keeps a full pipe from blocking aapt. The output
        // becomes the assertion message.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(out, 0, p.waitFor());
        return apk;
    }
}
