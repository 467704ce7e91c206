/*
 * Drives the feedback screen from the module's gotoFeedback call through image picking, validation
 * and submission to the local service that PluginHost runs. setUp opens the host and calls
 * gotoFeedback with user id "42". It checks that the callback reports success and builds
 * FeedbackActivity from the intent the host screen started, so every test begins on a resumed
 * feedback screen. Helpers fake the album's answer, write image files into the cache directory,
 * type into fields, click and drain the looper, and read the newest toast. Uploads and submission
 * finish asynchronously, so tests poll with PluginHost.idleUntil, and tearDown closes the host.
 */
package io.dcloud.uniplugin.fankui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.yanzhenjie.album.AlbumFile;
import com.yanzhenjie.album.app.album.AlbumActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import io.dcloud.uniplugin.PluginHost;
import uni.dcloud.io.uniplugin_module.R;

/**
 * The feedback screen as TestModule.gotoFeedback opens it, against the service's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {
    /**
     * Bytes written into every picked image and compared against what each uploaded link serves
     * back, so any change to the content during upload fails the comparison.
     */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
    /**
     * The permission set the add-image click is expected to request, in the order the request must
     * carry it.
     */
    private static final String[] BOTH = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private PluginHost host;
    private FeedbackActivity screen;

    @Before
    public void setUp() throws Exception {
        host = PluginHost.open();
        PluginHost.Callback callback = new PluginHost.Callback();
        // This id must come back as userId in the stored feedback.
        host.module.gotoFeedback("42", callback);
        assertEquals("{\"code\":\"success\"}", callback.last());
        // getNextStartedActivity removes the intent from the queue, so later checks of started
        // activities see only what the feedback screen itself starts.
        Intent open = shadowOf(host.screen).getNextStartedActivity();
        // setup() runs create through resume, so the screen's views can be found and clicked at
        // once.
        screen = Robolectric.buildActivity(FeedbackActivity.class, open).setup().get();
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void submitUploadsImagesAndStoresFeedback() throws Exception {
        File a = image("a.png");
        File b = image("b.jpg");
        // With both permissions granted beforehand, the add click goes straight to the album,
        // which pick then takes from the queue.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(BOTH);
        click(R.id.fl_img_add);
        pick(a, b);
        type(R.id.etPhone, "13800000000");
        type(R.id.et_des, "画面卡住");
        click(R.id.submit);
        // Submission runs off the main thread, so the looper is drained until the service has
        // stored a record.
        PluginHost.idleUntil(() -> !host.server.feedback().isEmpty());
        JsonObject fb = host.server.feedback().get(0);
        assertEquals("云手机问题", fb.get("type").getAsString());
        assertEquals("13800000000", fb.get("phone").getAsString());
        // wx was never typed, yet it is sent as an empty string rather than left out.
        assertEquals("", fb.get("wx").getAsString());
        assertEquals("画面卡住", fb.get("content").getAsString());
        assertEquals("42", fb.get("userId").getAsString());
        JsonArray images = fb.getAsJsonArray("extendsList");
        assertEquals(2, images.size());
        for (int i = 0; i < 2; i++) {
            JsonObject item = images.get(i).getAsJsonObject();
            assertEquals("image", item.get("type").getAsString());
            // Each value is a URL the service serves, so reading it back and matching PNG shows
            // the picked file reached the service unchanged.
            try (InputStream in = new URL(item.get("value").getAsString()).openStream()) {
                assertArrayEquals(PNG, in.readAllBytes());
            }
        }
        PluginHost.idleUntil(() -> toast() != null);
        assertEquals("谢谢您的反馈，我们将会处理您的问题，并在三天内给您答复，谢谢！", toast());
    }

    @Test
    public void addImagesAsksPermissionsOpensLimitedPickerAndShowsPicked() throws Exception {
        // Only storage is missing, yet the request is expected to ask for both permissions.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(R.id.fl_img_add);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(BOTH, request.requestedPermissions);
        // Robolectric records the system permission request as a started activity with this
        // action, and taking it here leaves the album intent next in the queue.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(screen).getNextStartedActivity().getAction());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(BOTH);
        // Robolectric does not answer permission requests itself, so the grant is applied and then
        // the result is delivered by hand.
        screen.onRequestPermissionsResult(request.requestCode, BOTH,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Intent album = shadowOf(screen).peekNextStartedActivity();
        assertEquals(AlbumActivity.class.getName(), album.getComponent().getClassName());
        // The picker is capped at 3, one for each of the slots iv_img1 to iv_img3.
        assertEquals(3, album.getIntExtra("KEY_INPUT_LIMIT_COUNT", 0));
        // sMimeFilter returns true for a type it hides, so png and jpeg stay pickable and gif does
        // not.
        assertFalse(AlbumActivity.sMimeFilter.filter("image/png"));
        assertFalse(AlbumActivity.sMimeFilter.filter("image/jpeg"));
        assertTrue(AlbumActivity.sMimeFilter.filter("image/gif"));
        pick(image("a.png"), image("b.png"));
        ImageView one = screen.findViewById(R.id.iv_img1);
        ImageView two = screen.findViewById(R.id.iv_img2);
        assertEquals(View.VISIBLE, one.getVisibility());
        assertEquals(View.VISIBLE, two.getVisibility());
        // After two picks the third slot stays hidden, and the add icon is hidden as well.
        assertEquals(View.GONE, screen.findViewById(R.id.iv_img3).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.iv_img_add).getVisibility());
        // The thumbnails load asynchronously, so the test only waits until both image views have
        // drawables.
        PluginHost.idleUntil(() -> one.getDrawable() != null && two.getDrawable() != null);
    }

    @Test
    public void missingContactOrDescriptionOrFailedUploadStops() throws Exception {
        // With nothing typed, submit stops at the first check, which requires a phone number or a
        // WeChat id.
        click(R.id.submit);
        assertEquals("手机号或微信必须填写一个", toast());
        // A WeChat id alone passes the contact check, which moves the failure on to the missing
        // description.
        type(R.id.et_wx, "wx_user");
        click(R.id.submit);
        assertEquals("请填写问题描述", toast());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(BOTH);
        click(R.id.fl_img_add);
        File gone = image("gone.png");
        pick(image("ok.png"), gone);
        // The second file is deleted after it was picked, so its upload fails at submit, and the
        // message names the image by its 1-based position, here 2.
        assertTrue(gone.delete());
        type(R.id.et_des, "上传失败");
        click(R.id.submit);
        PluginHost.idleUntil(() -> "第2图片上传失败，请稍后重试".equals(toast()));
        // One failed image stops the whole submission, so no feedback is stored.
        assertTrue(host.server.feedback().isEmpty());

        image("gone.png"); // back for a resubmit, which sends only its own two links
        click(R.id.submit);
        PluginHost.idleUntil(() -> !host.server.feedback().isEmpty());
        assertEquals(2, host.server.feedback().get(0).getAsJsonArray("extendsList").size());
    }

    /** Album's screen as the picker started it, answering the picked files as album does. */
    private void pick(File... files) {
        // The click before pick must have started the album; assertNotNull fails at once if it
        // started nothing.
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertNotNull(open);
        // create() is enough to call onThumbnailCallback, which hands the list back to the screen
        // that started the album.
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class, open).create().get();
        ArrayList<AlbumFile> picked = new ArrayList<>();
        for (File f : files) {
            AlbumFile file = new AlbumFile();
            file.setPath(f.getPath());
            picked.add(file);
        }
        album.onThumbnailCallback(picked);
        // Draining lets the picked result reach FeedbackActivity before the test looks at its
        // views.
        PluginHost.idle();
    }

    private File image(String name) throws Exception {
        // Files live in the app's cache directory, and writing an existing name again restores it
        // with the same bytes.
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(f.toPath(), PNG);
        return f;
    }

    private void type(int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        PluginHost.idle();
    }

    /** The latest toast of utilcodex, which shows its text in the toast's own view. */
    private static String toast() {
        // Scans from the newest toast back and skips toasts without a custom view, because
        // utilcodex places its text in that view's message TextView. Returns null when none is
        // found, which the idleUntil conditions use to keep waiting.
        List<Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).getView() != null) {
                return ((TextView) shown.get(i).getView().findViewById(android.R.id.message)).getText().toString();
            }
        }
        return null;
    }
}
