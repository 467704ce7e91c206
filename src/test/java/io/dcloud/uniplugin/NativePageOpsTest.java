/*
 * Drives NativePageActivity under Robolectric. Each test fetches connect info for one or two
 * phones from CloudPhoneServer, opens the controller through open(), then clicks its views,
 * answers its dialogs with button(), or feeds a session error with disconnect(). Results are
 * checked in three places: the tasks and root state the server records, the text the phones append
 * to the temporary file named by the mci.log property, and the JSON the caller's Callback holds
 * once result() replays the finished page's result to the host screen. Every opened screen goes
 * into the static opened list, so tearDown destroys it before the server stops.
 */
package io.dcloud.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import io.dcloud.uniplugin.entity.PhoneInfo;
import io.dcloud.uniplugin.manager.CacheManager;
import io.dcloud.uniplugin.upload.UploadFileActivity;
import io.dcloud.uniplugin.utils.InterfaceFactory;
import io.dcloud.uniplugin.utils.ScreenCaptureApp;
import io.dcloud.uniplugin.utils.ScreenCaptureService;
import io.dcloud.uniplugin.widget.PhoneListView;
import stub.backend.CloudPhoneServer;
import uni.dcloud.io.uniplugin_module.R;

/**
 * The controller's phone operations, phone switching, disconnects and exit, opened as
 * TestModule.gotoNativeController opens it, against the service and libmci stand-ins (whose phones
 * write what they receive to mci.log).
 */
@RunWith(RobolectricTestRunner.class)
public class NativePageOpsTest {
    /**
     * Built again in every setUp, so each test gets its own server and host screen.
     */
    private PluginHost host;
    /**
     * A new file for every test, so counts taken from phone() never include lines from another
     * test's sessions.
     */
    private File phoneLog;
    /**
     * The intent that the host screen started for result in the latest open(). result() replays
     * the page's result against this same intent.
     */
    private Intent request;
    /**
     * Every gotoNativeController call gets this one callback, so results collects the answers of
     * all the pages a test opens, and the helpers read only its last entry.
     */
    private final PluginHost.Callback caller = new PluginHost.Callback();
    /**
     * Static so that closeAll can reach it. open() appends to it, and a test may destroy an entry
     * itself before closeAll runs.
     */
    static final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The property is set before anything starts a phone, so every session in this test writes
        // to the new file.
        phoneLog = File.createTempFile("mci", ".log");
        System.setProperty("mci.log", phoneLog.getAbsolutePath());
        host = PluginHost.open();
        // Clears the module's open lock. TestModuleTest shows that a second gotoNativeController
        // within two seconds opens nothing, and without this the first open of a test could be
        // ignored.
        TestModule.unlockControll();
        // exitAsksUntilToldNotToAndEndsWithZero saves true here. While it stays true, a later
        // test's exit would finish without showing the dialog.
        SPUtils.saveExitNotTips(false);
    }

    @After
    public void tearDown() throws Exception {
        // Two tests set a one-second idle timeout. Clearing it keeps later tests' phones from
        // stopping on their own.
        System.clearProperty("mci.idleMs");
        // Pages are destroyed while the server still runs, because host.close stops it only
        // afterwards.
        closeAll();
        SPUtils.saveExitNotTips(false);
        host.close();
    }

    /** Destroys the screens a test opened and lets CacheManager's phone-list load end. */
    static void closeAll() throws Exception {
        for (ActivityController<? extends Activity> c : opened) {
            // A page the test already destroyed itself is skipped.
            if (!c.get().isDestroyed()) {
                c.destroy();
            }
        }
        opened.clear();
        // CacheManager is one shared instance. Waiting for isLoadingPhone to clear keeps a
        // phone-list load started in this test from completing during the next one.
        waitFor(() -> !(Boolean) field(CacheManager.getInstance(), "isLoadingPhone"));
    }

    @Test
    public void rebootResetAfterConfirmingRestartRemotePlayAndUpload() {
        NativePageActivity page = open("1", "101");
        page.findViewById(R.id.iv_reboot_dialog).performClick();
        // Confirming the reboot dialog sends the reboot task.
        button(DialogInterface.BUTTON_POSITIVE);
        page.findViewById(R.id.iv_reset_dialog_more).performClick();
        // Declining the reset dialog from the more panel sends nothing. Only the reset confirmed
        // next reaches the server, so exactly three tasks are expected.
        button(DialogInterface.BUTTON_NEGATIVE);
        page.findViewById(R.id.iv_reset_dialog).performClick();
        button(DialogInterface.BUTTON_POSITIVE);
        page.findViewById(R.id.ll_remote).performClick();
        // Tasks arrive from network threads, so the test waits until at least three are recorded
        // before reading them.
        waitFor(() -> host.server.tasks().size() >= 3);
        // A set ignores the order the tasks arrive in. A fourth distinct act or pad code would
        // still make the comparison fail.
        Set<String> sent = new HashSet<>();
        for (CloudPhoneServer.Task t : host.server.tasks()) {
            sent.add(t.act + " " + t.padCode);
        }
        assertEquals(Set.of("distribute/device/reboot VMS10001", "distribute/device/reset VMS10001",
                "command/pad/restart-remote-play VMS10001"), sent);

        // The upload screen gets the current phone's pad code as a one-element list, along with
        // the page's group id.
        page.findViewById(R.id.ll_file_upload).performClick();
        Intent upload = shadowOf(page).getNextStartedActivity();
        assertEquals(UploadFileActivity.class.getName(), upload.getComponent().getClassName());
        assertEquals(List.of("VMS10001"), upload.getStringArrayListExtra("KEY_PAD_CODE"));
        assertEquals("1", upload.getStringExtra("KEY_GROUP_ID"));
    }

    @Test
    public void rootLabelAndIconFollowThePhonesStateAndUnrootFlipsThem() {
        // Phone 102 is VMS10002 on the server, the phone whose root state this test flips.
        NativePageActivity page = open("1", "102");
        TextView label = page.findViewById(R.id.tvDialogRootStatus);
        ImageView icon = page.findViewById(R.id.iv_root_dialog);
        // The label names the action on offer: "unroot" at first, then "root" once the click has
        // stored UNROOT on the server.
        waitFor(() -> "unroot".contentEquals(label.getText()));
        assertEquals(R.mipmap.ic_unroot, shadowOf(icon.getDrawable()).getCreatedFromResId());
        icon.performClick();
        waitFor(() -> "root".contentEquals(label.getText()));
        assertEquals("UNROOT", host.server.rootPermission("VMS10002"));
        // The more panel's label and icon follow the same state as the dialog's own.
        assertEquals("root", ((TextView) page.findViewById(R.id.tvDialogRootStatusMore)).getText().toString());
        assertEquals(R.mipmap.ic_root, shadowOf(((ImageView) page.findViewById(R.id.iv_root_dialog_more)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void screenshotRefusalToastsAndConsentStartsTheCaptureService() {
        NativePageActivity page = open("1", "101");
        page.findViewById(R.id.iv_capture_dialog).performClick();
        // The capture icon starts the consent screen for result. Answering RESULT_CANCELED with no
        // data must end in the refusal toast.
        shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("屏幕捕获权限被拒绝", ShadowToast.getTextOfLatestToast());

        // The more-panel icon runs the same flow.
        page.findViewById(R.id.iv_capture_dialog_more).performClick();
        Intent consent = new Intent("consent");
        // On RESULT_OK the exact Intent given back is kept, which is why assertSame is used below
        // and not assertEquals.
        shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivityForResult().intent, Activity.RESULT_OK, consent);
        // Moves the main looper's clock on before the started service is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ScreenCaptureService.class.getName(), service.getComponent().getClassName());
        assertSame(consent, ScreenCaptureApp.getResultData());
        assertEquals(Activity.RESULT_OK, ScreenCaptureApp.getResultCode());
    }

    @Test
    public void switchingPhoneByArrowsAndListReplacesTheSession() throws Exception {
        NativePageActivity page = open("1", "101");
        View pre = page.findViewById(R.id.iv_pre);
        View next = page.findViewById(R.id.iv_next);
        TextView name = page.findViewById(R.id.tvPadCode);
        // next turns fully opaque once the list shows a phone after the first one, while pre stays
        // at 0.2 on the first phone.
        waitFor(() -> next.getAlpha() == 1f);
        assertEquals(0.2f, pre.getAlpha(), 0);
        // Switching to the second phone starts VMS10002 with its first session id, S-VMS10002-1.
        // The arrows then swap, since that phone is the last one.
        next.performClick();
        waitFor(() -> "云手机02".contentEquals(name.getText()));
        assertTrue(phone().contains("start padCode=VMS10002 sessionId=S-VMS10002-1"));
        assertEquals(1f, pre.getAlpha(), 0);
        assertEquals(0.2f, next.getAlpha(), 0);

        // Tapping the name opens the phone list, where row 0 is VMS10001.
        name.performClick();
        RecyclerView list = page.findViewById(R.id.rvPhoneList);
        waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        waitFor(() -> "云手机01".contentEquals(name.getText()));
        assertEquals(0.2f, pre.getAlpha(), 0);
        assertEquals(1f, next.getAlpha(), 0);
        // Only one SDK manager is left after two switches, so a switch replaces the session and
        // does not add one. VMS10001 started twice: once on open and once on the switch back.
        assertEquals(1, ((List<?>) field(page, "mSDKManagerList")).size());
        assertEquals(2, count(phone(), "start padCode=VMS10001"));
    }

    @Test
    public void reloadingThePhoneListKeepsOneDivider() {
        // The list is built directly on the host screen, outside any controller.
        PhoneListView phones = new PhoneListView(host.screen);
        phones.setPhoneGroupId("1", "VMS10001");
        RecyclerView list = phones.findViewById(R.id.rvPhoneList);
        // The first load sets the adapter, and the second refresh reloads the same list.
        phones.refreshPhoneList();
        waitFor(() -> list.getAdapter() != null);
        phones.refreshPhoneList();
        // tvLoading going to GONE marks the second load as finished. After two loads there must
        // still be exactly one item decoration.
        waitFor(() -> phones.findViewById(R.id.tvLoading).getVisibility() == View.GONE);
        assertEquals(1, list.getItemDecorationCount());
    }

    @Test
    public void idlePhoneStopsStreamingThenReconnectsWithRefreshedConnectInfoOrEndsWithItsCode() throws Exception {
        // With mci.idleMs at 1000, the phone stops after a second without input. The page shows
        // that stop as a dialog whose message carries [196614].
        System.setProperty("mci.idleMs", "1000");
        NativePageActivity page = open("1", "101");
        waitForDialog("长时间没有操作，已经停止推流服务");
        assertTrue(dialogMessage().contains("[196614]"));
        // Confirming reconnects with freshly fetched connect info.
        button(DialogInterface.BUTTON_POSITIVE);
        // The new session id is the pad code followed by eight hex digits and a dash, unlike the
        // "-1" id from the first fetch. (?s) lets .* run across the log's newlines.
        waitFor(() -> phone().matches("(?s).*start padCode=VMS10001 sessionId=S-VMS10001-[0-9a-f]{8}-.*"));

        // the fresh session stops after its own stretch; declining ends the page with the code
        waitForDialog("[196614]");
        // Declining the second stop finishes the page, reporting the dialog's code as errorCode.
        button(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(196614, result(page).getIntValue("errorCode"));
    }

    @Test
    public void lostSessionAsksAgainWhenTheConnectInfoCannotBeFetched() throws Exception {
        NativePageActivity page = open("1", "101");
        // The server is stopped first, so the reconnect's connect-info fetch fails.
        host.server.stop();
        disconnect(page, 196621);
        assertTrue(dialogMessage().startsWith("session失效"));
        // Confirming tries to fetch new connect info, which fails and leads to the retry question.
        button(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> dialogMessage().equals("重新连接失败，是否重试？"));
        button(DialogInterface.BUTTON_NEGATIVE);
        // Declining the retry ends the page with errorCode 0, not with the 196621 it was given.
        assertEquals(0, result(page).getIntValue("errorCode"));
    }

    @Test
    public void reconnectAfterSwitchingPhonesFetchesTheNewPhone() throws Exception {
        NativePageActivity page = open("1", "101");
        View next = page.findViewById(R.id.iv_next);
        waitFor(() -> next.getAlpha() == 1f);
        // The timeout is set only once the arrow is enabled, just before the switch.
        System.setProperty("mci.idleMs", "1000");
        next.performClick();
        waitForDialog("[196614]");
        button(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> phone().matches("(?s).*start padCode=VMS10002 sessionId=S-VMS10002-[0-9a-f]{8}-.*"));
        // No refreshed session appears for VMS10001, so the reconnect used the current phone and
        // not the phone the page first opened.
        assertFalse(phone().matches("(?s).*sessionId=S-VMS10001-[0-9a-f]{8}-.*"));
        assertEquals("云手机02", ((TextView) page.findViewById(R.id.tvPadCode)).getText().toString());
    }

    @Test
    public void offlinePhoneRestartsRemotePlayThenReconnectsAfterTheWait() throws Exception {
        NativePageActivity page = open("1", "101");
        // Code 196612 brings a dialog. Confirming it sends restart-remote-play as the first server
        // task.
        disconnect(page, 196612);
        button(DialogInterface.BUTTON_POSITIVE);
        // This uses PluginHost.idleUntil and not waitFor, so the looper clock does not move, and
        // the progress dialog's wait is still running when it is checked.
        PluginHost.idleUntil(() -> !host.server.tasks().isEmpty());
        assertEquals("command/pad/restart-remote-play", host.server.tasks().get(0).act);
        ProgressDialog waiting = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(waiting.isShowing());
        // Thirty seconds of looper time end the wait. The dialog closes, and a session with a
        // refreshed id then starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertFalse(waiting.isShowing());
        waitFor(() -> phone().matches("(?s).*start padCode=VMS10001 sessionId=S-VMS10001-[0-9a-f]{8}-.*"));
    }

    @Test
    public void droppedStreamShowsTheOverlayThatRestartsWithTheSameConnectInfo() throws Exception {
        NativePageActivity page = open("1", "101");
        View overlay = page.findViewById(R.id.v_rectrl);
        // Code 196613 shows the v_rectrl overlay at once, with no dialog.
        disconnect(page, 196613);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        overlay.performClick();
        // The trailing space matches only the exact "-1" id, so a refreshed id that happens to
        // begin with 1 is not counted. Two starts means the overlay reused the first connect info.
        waitFor(() -> count(phone(), "start padCode=VMS10001 sessionId=S-VMS10001-1 ") == 2);
        PluginHost.idle();
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void declinedReconnectEndsThePageWithTheErrorCode() throws Exception {
        NativePageActivity page = open("1", "101");
        // Any other code, for example 12345, appears in brackets in the dialog message.
        disconnect(page, 12345);
        assertTrue(dialogMessage().contains("[12345]"));
        button(DialogInterface.BUTTON_NEGATIVE);
        JSONObject end = result(page);
        assertEquals("finish", end.getString("ope"));
        assertEquals(12345, end.getIntValue("errorCode"));
    }

    @Test
    public void exitAsksUntilToldNotToAndEndsWithZero() {
        NativePageActivity page = open("1", "101");
        page.findViewById(R.id.ll_exit).performClick();
        // Declining the exit dialog leaves the page running.
        button(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(page.isFinishing());
        // The back key brings up the same exit dialog.
        page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) exit.findViewById(R.id.cb_box)).setChecked(true);
        button(DialogInterface.BUTTON_POSITIVE);
        JSONObject end = result(page);
        assertEquals("finish", end.getString("ope"));
        assertEquals(0, end.getIntValue("errorCode"));
        // Destroyed here so that the second page opens alone. closeAll later skips this one.
        opened.get(0).destroy();

        page = open("1", "101");
        page.findViewById(R.id.ll_exit).performClick();
        // With the choice saved, the exit finishes at once. The latest dialog is still the first
        // page's, so no new one was shown.
        assertTrue(page.isFinishing());
        assertSame(exit, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void leavingTheAppFinishesTheScreen() throws Exception {
        open("1", "101");
        ActivityController<? extends Activity> page = opened.get(0);
        // only the controller is started now (the mini-program screen lies stopped beneath it)
        Object lifecycle = field(Class.forName("com.blankj.utilcode.util.UtilsActivityLifecycleImpl"), "INSTANCE");
        Field count = lifecycle.getClass().getDeclaredField("mForegroundCount");
        count.setAccessible(true);
        count.setInt(lifecycle, 1);
        page.pause().stop();
        assertTrue(page.get().isFinishing());
        page.destroy();
        // There is no result() replay here: the last callback entry after destroy already carries
        // -2.
        assertEquals(-2, ((JSONObject) caller.results.get(caller.results.size() - 1)).getIntValue("errorCode"));
    }

    /** Fetches the phones' connect info from the service and opens the controller through TestModule. */
    private NativePageActivity open(String group, String... ids) {
        List<String> pads = new ArrayList<>();
        List<String> params = new ArrayList<>();
        // Connect info is fetched one id at a time. pads and params stay in the order of ids,
        // because gotoNativeController takes them as parallel lists.
        for (String id : ids) {
            // A one-element array lets the lambda store the answer that the loop then waits on.
            PhoneInfo[] info = new PhoneInfo[1];
            InterfaceFactory.getInfoPhone(id, (ok, msg, data) -> info[0] = data);
            PluginHost.idleUntil(() -> info[0] != null);
            pads.add(info[0].getPadcode());
            params.add(info[0].getResponse());
        }
        host.module.gotoNativeController(List.of(ids), pads, group, params, caller);
        // Robolectric only records the start, so the test builds the activity itself from the
        // recorded intent.
        request = shadowOf(host.screen).getNextStartedActivityForResult().intent;
        ActivityController<NativePageActivity> c = Robolectric.buildActivity(NativePageActivity.class, request).setup();
        opened.add(c);
        waitFor(() -> c.get().findViewById(R.id.tv_level_1).hasOnClickListeners()); // the first frame
        return c.get();
    }

    /** What the caller got once the finished page's result reached the mini-program screen. */
    private JSONObject result(NativePageActivity page) {
        // A result exists only for a page that is finishing. The last callback entry is what the
        // replay produced.
        assertTrue(page.isFinishing());
        shadowOf(host.screen).receiveResult(request, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        return (JSONObject) caller.results.get(caller.results.size() - 1);
    }

    /** The first session's error as the native session reports it to the play SDK (SWDataSource.onError). */
    private static void disconnect(NativePageActivity page, int code) throws Exception {
        // Always the first manager. After a phone switch the list still holds exactly one.
        Object manager = ((List<?>) field(page, "mSDKManagerList")).get(0);
        // Reaches the session's data source through the private fields playManager and dataSource.
        Object source = field(field(manager, "playManager"), "dataSource");
        Method onError = source.getClass().getDeclaredMethod("onError", int.class);
        onError.setAccessible(true);
        onError.invoke(source, code);
        // Runs the posted work, so the dialog or overlay is on screen before the test looks.
        PluginHost.idle();
    }

    /** Waits for a control dialog on screen whose message holds the text. */
    private static void waitForDialog(String part) {
        // The dialog must also be showing, because an earlier dismissed dialog can still be the
        // latest one.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing() && dialogMessage().contains(part));
    }

    private static String dialogMessage() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Gives "" when no dialog exists, so contains and equals checks just fail and polling goes
        // on.
        return d == null ? "" : shadowOf(d).getMessage().toString();
    }

    static void button(int which) {
        // Always clicks the most recent dialog, then idles so the click's posted work runs.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        PluginHost.idle();
    }

    private String phone() {
        try {
            return new String(Files.readAllBytes(phoneLog.toPath()));
        } catch (Exception e) {
            // Wrapped in an unchecked error so lambdas that cannot throw checked exceptions can
            // call phone().
            throw new AssertionError(e);
        }
    }

    static int count(String text, String part) {
        // A limit of -1 keeps trailing empty parts, so the number of parts minus one equals the
        // number of matches. For example, "a x a" split on "a" gives three parts, meaning two
        // matches. Pattern.quote makes dots and brackets match literally.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    static Object field(Object owner, String name) throws Exception {
        // A Class owner reads a static field. Only fields declared on that exact class are found,
        // not inherited ones.
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner instanceof Class ? null : owner);
    }

    /** Like PluginHost.idleUntil, with the main looper's clock moving on (for delayed posts). */
    static void waitFor(Check condition) {
        PluginHost.idleUntil(() -> {
            // Each poll moves the clock by 100 ms as well as idling, so delayed posts come due
            // within the ten-second wall-clock limit.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                return condition.holds();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    /**
     * Like BooleanSupplier, but holds() may throw, so conditions can read fields through
     * reflection.
     */
    interface Check {
        boolean holds() throws Exception;
    }
}
