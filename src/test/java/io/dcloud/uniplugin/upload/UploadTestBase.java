/*
 * Shared setup and helpers for the upload screen tests. Before each test it opens a PluginHost,
 * empties the transfer table and marks the cloud-disk tip as unseen. Every screen opened through
 * start is tracked, so the after-method can destroy them newest first before closing the host.
 * Most helpers wait by idling PluginHost until a condition holds: an intent started for a screen,
 * a list row containing a text, a view's text or a shown toast. Others build real APKs with the
 * aapt tool and register them with Robolectric's package manager, read the transfer table through
 * its LiveData query, and count server calls by path.
 */
package io.dcloud.uniplugin.upload;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDialog;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import io.dcloud.uniplugin.PluginHost;
import io.dcloud.uniplugin.SPUtils;
import io.dcloud.uniplugin.database.DatabaseHolder;
import io.dcloud.uniplugin.database.PostFileInfo;
import stub.backend.CloudPhoneServer;
import uni.dcloud.io.uniplugin_module.R;

/**
 * The upload screens as the plug-in opens them, against the service stand-in, with an empty
 * transfer list; helpers for apps, APKs, screens, list rows and toasts.
 */
abstract class UploadTestBase {
    /**
     * Opened fresh for each test and closed last in the after-method.
     */
    PluginHost host;
    Application app;
    /**
     * Controllers in the order start created them; leave removes one early.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void openHost() throws Exception {
        host = PluginHost.open();
        app = RuntimeEnvironment.getApplication();
        // The database comes from the static DatabaseHolder, so rows from an earlier test would
        // otherwise show up in this one's transfer list.
        DatabaseHolder.getDatabase().postFileInfoDao().cleanData();
        // SPUtils keeps its first preferences across tests: the cloud-disk tip is unseen, as with fresh app data
        SPUtils.initSp(app);
        SPUtils.saveSP("upload_vdisk_tips", false);
    }

    /** Screens are closed so that none keeps watching the shared database in later tests. */
    @After
    public void closeScreensAndHost() {
        // Iterates backwards so that screens opened on top of others are destroyed first.
        for (int i = screens.size() - 1; i >= 0; i--) {
            screens.get(i).pause().stop().destroy();
        }
        host.close();
    }

    UploadFileActivity openUpload(String padCode, String groupId) {
        PluginHost.Callback callback = new PluginHost.Callback();
        // The module reports success to the callback as the JSON {"code":"success"}. It also asks
        // for UploadFileActivity, and that intent is then used to build the screen.
        host.module.gotoNativeUpload(padCode, groupId, callback);
        assertEquals("{\"code\":\"success\"}", callback.last());
        return start(UploadFileActivity.class, started(UploadFileActivity.class));
    }

    /** The same intent with an empty pad code list, as NativePageActivity may build it. */
    UploadFileActivity openUploadWithoutPadCode(String groupId) {
        return start(UploadFileActivity.class, new Intent(host.screen, UploadFileActivity.class)
                .putStringArrayListExtra(UploadFileActivity.KEY_PAD_CODE, new ArrayList<>())
                .putExtra(UploadFileActivity.KEY_GROUP_ID, groupId));
    }

    <T extends Activity> T start(Class<T> screen, Intent intent) {
        // setup() moves the activity through create, start and resume, so its views and observers
        // exist when start returns.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    /** Leaves a screen that start opened, as the back key does. */
    void leave(Activity screen) {
        for (ActivityController<?> controller : screens) {
            // Matches by identity, so a screen that start didn't open is left alone. Returning
            // right after the remove keeps the for-each loop from iterating a changed list.
            if (controller.get() == screen) {
                screens.remove(controller);
                controller.pause().stop().destroy();
                return;
            }
        }
    }

    /** Waits for the next intent started for that screen. */
    Intent started(Class<?> screen) {
        // A one-element array carries the match out of the lambda.
        Intent[] found = new Intent[1];
        PluginHost.idleUntil(() -> {
            Intent intent;
            // Drains the queue of started intents. An intent for another screen is consumed and
            // lost, so callers must ask for screens in the order they are started.
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(screen.getName())) {
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    static Dialog phonePicker() {
        // Requiring an AppCompatDialog skips platform AlertDialogs, which are not AppCompatDialog
        // instances.
        PluginHost.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AppCompatDialog && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    static void pickPhones(Dialog picker, String... padCodes) {
        for (String padCode : padCodes) {
            // Each pad code is found by row text, so a code that is missing makes row keep
            // waiting.
            row(picker.findViewById(R.id.phoneRv), padCode).performClick();
        }
        picker.findViewById(R.id.tv_ok).performClick();
    }

    /** Waits for a row of the list showing that text. */
    static View row(RecyclerView list, String text) {
        View[] found = new View[1];
        PluginHost.idleUntil(() -> {
            for (View row : rows(list)) {
                ArrayList<View> views = new ArrayList<>();
                // findViewsWithText matches any view whose text contains the given text, ignoring
                // case. The first such row wins.
                row.findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
                if (!views.isEmpty()) {
                    found[0] = row;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Every row of the list as its adapter binds it (the screen is too small to lay them all out). */
    static List<View> rows(RecyclerView list) {
        RecyclerView.Adapter adapter = list.getAdapter();
        List<View> rows = new ArrayList<>();
        // A null adapter gives an empty list. Each position gets a fresh holder that is never
        // attached to the RecyclerView, so clicks on it reach only the listeners bindViewHolder
        // sets.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            rows.add(holder.itemView);
        }
        return rows;
    }

    static List<String> column(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        for (View row : rows(list)) {
            texts.add(text(row, id));
        }
        return texts;
    }

    static String text(View parent, int id) {
        // Throws if the id is missing from the parent or is not a TextView.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    static void waitText(Activity screen, int id, String text) {
        PluginHost.idleUntil(() -> text.equals(text(screen, id)));
    }

    static void waitToast(String text) {
        PluginHost.idleUntil(() -> toastShown(text));
    }

    /** Shown plainly or as utilcodex's ToastUtils shows it (in its own view). */
    static boolean toastShown(String text) {
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            View view = toast.getView();
            // Toasts from ToastUtils carry their own view, so the text is read from its
            // android.R.id.message child.
            if (view != null && view.findViewById(android.R.id.message) instanceof TextView message && text.contentEquals(message.getText())) {
                return true;
            }
        }
        // Falls back to Robolectric's record of plain toast texts.
        return ShadowToast.showedToast(text);
    }

    /** An installed app "com.example.<label>" whose package file is an APK made for it. */
    File installApp(String label, String abi, int flags) throws Exception {
        // The APK goes into the app's cache directory, named after the label.
        File apk = apk(new File(app.getCacheDir(), label + ".apk"), label, abi);
        PackageInfo info = new PackageInfo();
        // For "Disk" the package becomes com.example.disk, which matches the package in the APK's
        // manifest.
        info.packageName = "com.example." + label.toLowerCase();
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.flags = flags;
        // Robolectric's package manager then lists the app with sourceDir pointing at the built
        // APK.
        shadowOf(app.getPackageManager()).installPackage(info);
        return apk;
    }

    /** An APK made by aapt, with a native library under lib/<abi> unless abi is null. */
    static File apk(File out, String label, String abi) throws Exception {
        Path dir = Files.createTempDirectory("apk");
        // Only the package and the application label are declared; the APK has no code or
        // resources.
        Files.writeString(dir.resolve("AndroidManifest.xml"), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"com.example."
                + label.toLowerCase() + "\"><application android:label=\"" + label + "\"/></manifest>");
        out.getParentFile().mkdirs();
        // Needs aapt on the PATH and framework-res.apk at that path. -f lets aapt overwrite an APK
        // left from an earlier build.
        aapt(dir, "package", "-f", "-M", "AndroidManifest.xml", "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", out.getAbsolutePath());
        if (abi != null) {
            Files.createDirectories(dir.resolve("lib/" + abi));
            // The library is 16 zero bytes.
            Files.write(dir.resolve("lib/" + abi + "/libx.so"), new byte[16]);
            // Runs in dir, so the entry is stored under the relative path lib/<abi>/libx.so.
            aapt(dir, "add", out.getAbsolutePath(), "lib/" + abi + "/libx.so");
        }
        return out;
    }

    private static void aapt(Path dir, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of("aapt"));
        command.addAll(List.of(args));
        // inheritIO passes aapt's output through; a non-zero exit fails the test.
        assertEquals(0, new ProcessBuilder(command).directory(dir.toFile()).inheritIO().start().waitFor());
    }

    /** The transfer list's rows by its own query (newest first). */
    static List<PostFileInfo> transferRows() {
        LiveData<List<PostFileInfo>> rows = DatabaseHolder.getDatabase().postFileInfoDao().queryInfo();
        List<List<PostFileInfo>> got = new ArrayList<>();
        Observer<List<PostFileInfo>> observer = got::add;
        // LiveData delivers nothing without an observer. observeForever needs no lifecycle, so the
        // query runs.
        rows.observeForever(observer);
        PluginHost.idleUntil(() -> !got.isEmpty());
        rows.removeObserver(observer);
        // Only the first emission is kept, and the observer has already been removed so nothing
        // more is collected.
        return got.get(0);
    }

    /** A service stand-in holding only these phones (JSON objects), set up as the service. */
    CloudPhoneServer serviceWith(String phones) throws Exception {
        Path data = Files.createTempFile("phones", ".json");
        // The user id 10001 is what TestModule.userId is later compared against.
        Files.writeString(data, "{\"user\":{\"id\":10001},\"phones\":[" + phones + "]}");
        // Port 0 lets the server pick a free port.
        CloudPhoneServer server = CloudPhoneServer.start(0, data);
        host.module.setupSDK(server.baseUrl(), PluginHost.AUTH_CODE, null);
        return server;
    }

    static long calls(CloudPhoneServer server, String path) {
        // Counts calls of every method whose path equals the given one exactly.
        return server.calls().stream().filter(c -> c.path().equals(path)).count();
    }
}
