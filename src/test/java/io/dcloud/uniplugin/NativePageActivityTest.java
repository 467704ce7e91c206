/*
 * Opens the cloud-phone controller for one or more phones and checks both what the screen shows
 * and what each phone receives. Every test fetches connect parameters through
 * InterfaceFactory.getInfoPhone and hands them to gotoNativeController. It then builds the screen
 * from the intent left on the host screen. The shared phone log is read back and split per pad
 * code by phone(). Every opened page is recorded in pages, so tearDown can pause, stop and destroy
 * it before the host closes.
 */
package io.dcloud.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import io.dcloud.uniplugin.entity.PhoneInfo;
import io.dcloud.uniplugin.utils.InterfaceFactory;
import io.dcloud.uniplugin.widget.CMCISdkView;
import io.dcloud.uniplugin.widget.ConnectingDialog;
import uni.dcloud.io.uniplugin_module.R;

/**
 * The cloud-phone controller opened as TestModule.gotoNativeController opens it, with the connect
 * parameters of the cloud-phone service's stand-in, its sessions going to the libmci stand-in,
 * whose phones write what they receive to the log named by mci.log.
 */
@RunWith(RobolectricTestRunner.class)
public class NativePageActivityTest {
    /**
     * Text colour the test expects on the labels of the chosen picture quality, while the other
     * labels stay white.
     */
    private static final int YELLOW = 0xFFFFC107;
    private PluginHost host;
    private File log;
    /**
     * Every page this test opened, in order; a test that reopens the page removes and destroys the
     * first one itself.
     */
    private final List<ActivityController<NativePageActivity>> pages = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        log = File.createTempFile("mci", ".log");
        System.setProperty("mci.log", log.getAbsolutePath());
        host = PluginHost.open();
        // the page's preferences outlive a test in this JVM: start from their defaults
        SPUtils.initSp(RuntimeEnvironment.getApplication());
        // Level 3 is the stored starting value, and the quality test expects it to be sent to the
        // phone as videoLevel level=2.
        SPUtils.saveVideoLevel(3);
        SPUtils.saveProfessional(true);
        SPUtils.savePorShowBottomBar(false);
        // Three clip rows show by default and all eight stored texts are empty, which the
        // clipboard test counts on.
        SPUtils.saveClipItemNum(3);
        for (int i = 0; i < 8; i++) {
            SPUtils.saveSP("clip_" + i, "");
        }
    }

    @After
    public void tearDown() {
        for (ActivityController<NativePageActivity> page : pages) {
            page.pause().stop().destroy();
        }
        host.close();
    }

    @Test
    public void opensOnePhoneClosesTheDialogOnTheFirstFrameAndCopiesThePadCode() throws Exception {
        NativePageActivity page = open("101");
        FrameLayout parent = page.findViewById(R.id.sdkViewParent);
        assertEquals(1, parent.getChildCount());
        assertTrue(parent.getChildAt(0) instanceof CMCISdkView);
        // The message argument prints the phone's log if the check fails; the first session of
        // VMS10001 is expected to carry the id S-VMS10001-1.
        assertTrue(phone("VMS10001"), phone("VMS10001").contains("start padCode=VMS10001 sessionId=S-VMS10001-1"));
        Dialog connecting = null;
        // The last ConnectingDialog shown is kept, and it must already have been dismissed by the
        // time the page is returned.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof ConnectingDialog) {
                connecting = d;
            }
        }
        assertTrue(shadowOf(connecting).hasBeenDismissed());
        assertFalse(connecting.isShowing());
        TextView padCode = page.findViewById(R.id.tvPadCode);
        // The pad-code text changes later, so the looper is moved on a second at a time until it
        // shows the phone's name; the copy button still copies the pad code itself.
        PluginHost.idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return "云手机01".equals(padCode.getText().toString());
        });
        page.findViewById(R.id.tvCopy).performClick();
        ClipboardManager clipboard = (ClipboardManager) page.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("VMS10001", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void keysFromTheBottomBarTheMenuPanelAndTheLandscapePanelReachEveryPhone() throws Exception {
        NativePageActivity page = open("101", "102");
        assertEquals(2, ((FrameLayout) page.findViewById(R.id.sdkViewParent)).getChildCount());
        // There are five keys on each of three panels, so every key reaches each phone three
        // times.
        int[] buttons = {R.id.iv_home, R.id.iv_back, R.id.iv_switch, R.id.iv_vol_resume, R.id.iv_vol_close,
                R.id.iv_home_dialog, R.id.iv_back_dialog, R.id.iv_switch_dialog, R.id.iv_vol_resume_dialog, R.id.iv_vol_close_dialog,
                R.id.iv_home_dialog_land, R.id.iv_back_dialog_land, R.id.iv_switch_dialog_land, R.id.iv_vol_resume_land, R.id.iv_vol_close_land};
        for (int id : buttons) {
            page.findViewById(id).performClick();
        }
        // all but the first phone pause after their first frame, and still get the keys
        assertTrue(phone("VMS10002").contains("avTransReq 0 (pause)"));
        assertFalse(phone("VMS10001").contains("avTransReq 0 (pause)"));
        // the phone's own key codes: home, back, menu, volume up, volume down
        for (String pad : new String[]{"VMS10001", "VMS10002"}) {
            String phone = phone(pad);
            for (int key : new int[]{172, 158, 139, 115, 114}) {
                // The newline after the code stops one key code from also matching a longer code
                // that starts with the same digits.
                assertEquals(phone, 3, count(phone, "key action=3 keyCode=" + key + "\n"));
            }
        }
    }

    @Test
    public void pictureQualityIsSetSavedAndShownAgainWithLatencyAndSpeed() throws Exception {
        NativePageActivity page = open("101");
        TextView level = page.findViewById(R.id.tv_video_level);
        // never-picked quality is 流畅, pushed to the phone on the first frame
        assertEquals("流畅", level.getText().toString());
        assertTrue(phone("VMS10001").contains("videoLevel level=2 "));
        page.findViewById(R.id.tv_level_1).performClick();
        assertEquals("高清", level.getText().toString());
        assertTrue(phone("VMS10001").contains("videoLevel level=0 "));
        page.findViewById(R.id.tv_level_2_land).performClick();
        assertEquals("标清", level.getText().toString());
        assertEquals(2, SPUtils.getVideoLevel());
        // The info line carries the measured delay, and the label shows delayTime / 10 + 10 with
        // integer division, so a delay of 253 reads 最高 35ms.
        Matcher info = Pattern.compile("info \\{\"downRate\":4096,\"videoFps\":30,\"delayTime\":(\\d+)}").matcher(phone("VMS10001"));
        assertTrue(info.find());
        assertEquals("最高 " + (Integer.parseInt(info.group(1)) / 10 + 10) + "ms", ((TextView) page.findViewById(R.id.tv_wifi_status)).getText().toString());
        assertEquals("高速", ((TextView) page.findViewById(R.id.tv_frame_quality_dialog)).getText().toString());

        // Closing and reopening the page checks that the choice is read back from preferences: the
        // level-2 labels are yellow and level 1 is white.
        pages.remove(0).pause().stop().destroy();
        page = open("101");
        assertEquals("标清", ((TextView) page.findViewById(R.id.tv_video_level)).getText().toString());
        assertEquals(YELLOW, ((TextView) page.findViewById(R.id.tv_level_2)).getCurrentTextColor());
        assertEquals(YELLOW, ((TextView) page.findViewById(R.id.tv_level_2_land)).getCurrentTextColor());
        assertEquals(0xFFFFFFFF, ((TextView) page.findViewById(R.id.tv_level_1)).getCurrentTextColor());
    }

    @Test
    public void modesPinnedBarFloatingBallPanelsAndLandscape() throws Exception {
        NativePageActivity page = open("101");
        View top = page.findViewById(R.id.ll_per_top), bottom = page.findViewById(R.id.ll_per_bottom);
        View ball = page.findViewById(R.id.float_view), menu = page.findViewById(R.id.ll_dialog);
        // Default mode hides both bars and shows the floating ball; the ball opens the menu, and
        // pinning the bottom bar from there shows the bar and closes the menu.
        page.findViewById(R.id.tv_mode_default_dialog).performClick();
        assertFalse(SPUtils.isProfessional());
        assertEquals(View.GONE, top.getVisibility());
        assertEquals(View.GONE, bottom.getVisibility());
        assertEquals(View.VISIBLE, ball.getVisibility());
        ball.performClick();
        assertEquals(View.VISIBLE, menu.getVisibility());
        page.findViewById(R.id.tv_bottom_bar_show).performClick();
        assertTrue(SPUtils.isAlwaysShowBottomBar());
        assertEquals(View.VISIBLE, bottom.getVisibility());
        assertEquals(View.GONE, menu.getVisibility());

        // dragged right of the middle, the ball follows the finger and then snaps to the right edge
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) ball.getLayoutParams();
        touch(ball, MotionEvent.ACTION_DOWN, 100, 300);
        touch(ball, MotionEvent.ACTION_MOVE, 130, 300);
        touch(ball, MotionEvent.ACTION_MOVE, 150, 300);
        // After a move of 50 px from where the finger went down, the left margin must be 170, so
        // the ball follows the finger while it is held.
        assertEquals(170, params.leftMargin);
        touch(ball, MotionEvent.ACTION_UP, 150, 300);
        // The snap to the edge needs looper time, so a second is idled before the margin is read.
        idleFor(1);
        assertEquals(page.findViewById(R.id.fl_content).getWidth() - ball.getWidth(), params.leftMargin);

        page.findViewById(R.id.tv_mode_professional_dialog).performClick();
        assertTrue(SPUtils.isProfessional());
        assertEquals(View.VISIBLE, top.getVisibility());
        // Professional mode shows the top bar and makes the ball invisible rather than gone.
        assertEquals(View.INVISIBLE, ball.getVisibility());
        page.findViewById(R.id.ll_more).performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.ll_dialog_more).getVisibility());
        page.findViewById(R.id.ll_close_more).performClick();
        assertEquals(View.GONE, page.findViewById(R.id.ll_dialog_more).getVisibility());
        page.findViewById(R.id.ll_frame_quality).performClick();
        assertEquals(View.VISIBLE, menu.getVisibility());
        page.findViewById(R.id.iv_close_dialog).performClick();
        assertEquals(View.GONE, menu.getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.ll_btn_por).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.ll_btn_land).getVisibility());

        // a landscape phone (stream 1280 X 720) opens with the landscape controls
        pages.remove(0).pause().stop().destroy();
        page = open("103");
        ball = page.findViewById(R.id.float_view);
        for (int id : new int[]{R.id.ll_frame_level_land, R.id.ll_btn_land, R.id.ll_close_land, R.id.ll_bottom_bar_show_land}) {
            assertEquals(View.VISIBLE, page.findViewById(id).getVisibility());
        }
        for (int id : new int[]{R.id.ll_frame_level_por, R.id.ll_btn_por, R.id.ll_close_por, R.id.ll_bottom_bar_show_por}) {
            assertEquals(View.GONE, page.findViewById(id).getVisibility());
        }
        assertEquals(90f, ball.getRotation(), 0.01f);
        page.findViewById(R.id.tv_bottom_bar_hide_land).performClick();
        assertFalse(SPUtils.isAlwaysShowBottomBar());
    }

    @Test
    public void clipboardKeepsUpToEightTextsSendsEachToThePhonesAndClears() throws Exception {
        NativePageActivity page = open("101", "102");
        page.findViewById(R.id.ll_clip).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        int[] items = {R.id.layout_item0, R.id.layout_item1, R.id.layout_item2, R.id.layout_item3,
                R.id.layout_item4, R.id.layout_item5, R.id.layout_item6, R.id.layout_item7};
        for (int i = 0; i < 8; i++) {
            // Only as many rows show as the stored clip count, which is three after setUp; five
            // taps on add reach the cap of eight, where the add button hides.
            assertEquals(i < 3 ? View.VISIBLE : View.GONE, dialog.findViewById(items[i]).getVisibility());
        }
        for (int i = 0; i < 5; i++) {
            dialog.findViewById(R.id.iv_add_item).performClick();
        }
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.layout_item7).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.iv_add_item).getVisibility());
        assertEquals(8, SPUtils.getClipItemNum());

        ((TextView) dialog.findViewById(R.id.et_item0)).setText("hello ");
        ((TextView) dialog.findViewById(R.id.et_item7)).setText("云手机");
        dialog.findViewById(R.id.iv_copy0).performClick();
        dialog.findViewById(R.id.iv_copy7).performClick();
        for (String pad : new String[]{"VMS10001", "VMS10002"}) {
            // len counts bytes up to and including a final zero byte, which the log writes as
            // \x00. 云手机 is 9 bytes in UTF-8, so len=10. The text typed as hello with a trailing
            // space shows as hello, then the zero, with len=6.
            assertTrue(phone(pad), phone(pad).contains("clipboard len=6 text=hello\\x00"));
            assertTrue(phone(pad), phone(pad).contains("clipboard len=10 text=云手机\\x00"));
        }
        // The title counts the rows that hold text, two of the eight, and each text is saved under
        // clip_ plus its row number.
        assertEquals("剪贴板(2/8)", ((TextView) dialog.findViewById(R.id.tvClipTitle)).getText().toString());
        assertEquals("云手机", SPUtils.readSP("clip_7", ""));

        // Clear empties the rows and their saved texts and hides the clear button.
        dialog.findViewById(R.id.tvClipClear).performClick();
        assertEquals("", ((TextView) dialog.findViewById(R.id.et_item0)).getText().toString());
        assertEquals("", SPUtils.readSP("clip_7", ""));
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.tvClipClear).getVisibility());
    }

    @Test
    public void aMiddlePhoneThatCannotStartLeavesTheLastOnePausedAfterItsFirstFrame() throws Exception {
        List<String> connects = new ArrayList<>();
        for (String id : new String[]{"101", "102"}) {
            List<PhoneInfo> got = new ArrayList<>();
            InterfaceFactory.getInfoPhone(id, (ok, msg, data) -> got.add(data));
            PluginHost.idleUntil(() -> !got.isEmpty());
            connects.add(got.get(0).getResponse());
        }
        // A bad connect string is slotted in as the middle phone, with id 0 and an empty pad code,
        // between two valid ones.
        connects.add(1, "not a connect string");
        host.module.gotoNativeController(List.of("101", "0", "102"), List.of("VMS10001", "", "VMS10002"), "1", connects,
                new PluginHost.Callback());
        Intent intent = shadowOf(host.screen).getNextStartedActivityForResult().intent;
        pages.add(Robolectric.buildActivity(NativePageActivity.class, intent).setup());
        // Only the last phone must still pause after its first frame, and the first phone stays
        // unpaused.
        PluginHost.idleUntil(() -> phone("VMS10002").contains("avTransReq 0 (pause)"));
        assertFalse(phone("VMS10001").contains("avTransReq 0 (pause)"));
    }

    /** Fetches the phones' connect parameters and opens the page as gotoNativeController does. */
    private NativePageActivity open(String... ids) throws Exception {
        List<String> phoneIds = new ArrayList<>(), padCodes = new ArrayList<>(), connects = new ArrayList<>();
        for (String id : ids) {
            List<PhoneInfo> got = new ArrayList<>();
            InterfaceFactory.getInfoPhone(id, (ok, msg, data) -> got.add(data));
            PluginHost.idleUntil(() -> !got.isEmpty());
            phoneIds.add(id);
            padCodes.add(got.get(0).getPadcode());
            connects.add(got.get(0).getResponse());
        }
        host.module.gotoNativeController(phoneIds, padCodes, "1", connects, new PluginHost.Callback());
        Intent intent = shadowOf(host.screen).getNextStartedActivityForResult().intent;
        ActivityController<NativePageActivity> page = Robolectric.buildActivity(NativePageActivity.class, intent).setup();
        pages.add(page);
        // the first phone's first frame sets up the quality views; the others pause on theirs
        PluginHost.idleUntil(() -> page.get().findViewById(R.id.tv_level_1).hasOnClickListeners()
                && count(phoneLog(), "avTransReq 0 (pause)") >= ids.length - 1);
        // The wait above needs the quality views wired and at least one pause for each phone after
        // the first; idle then lets the remaining posts run.
        PluginHost.idle();
        return page.get();
    }

    /** What the phone with this pad code received, over all its sessions. */
    private String phone(String padCode) {
        // Maps each session id to the pad code from its params line; a session's lines count only
        // after that line has been seen.
        Map<String, String> padOfSession = new TreeMap<>();
        StringBuilder out = new StringBuilder();
        for (String line : phoneLog().split("\n")) {
            // The pad-code group is optional, so every mci-phone line matches, and group 3 is null
            // except on a params line.
            Matcher m = Pattern.compile("mci-phone: id=(\\d+) (params padCode=(\\S+))?").matcher(line);
            if (m.find()) {
                if (m.group(3) != null) {
                    padOfSession.put(m.group(1), m.group(3));
                }
                if (padCode.equals(padOfSession.get(m.group(1)))) {
                    // Drops everything up to and including the space after the id, so mci-phone:
                    // id=2 key action=3 keyCode=172 becomes key action=3 keyCode=172.
                    out.append(line.substring(m.end(1) + 1)).append('\n');
                }
            }
        }
        return out.toString();
    }

    private String phoneLog() {
        try {
            return new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static int count(String text, String part) {
        // Limit -1 keeps trailing empty strings, so a match at the very end still counts, and
        // quote makes (pause) literal. For example, abcXabcX split on X gives 3 parts, so the
        // count is 2.
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    private static void touch(View view, int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same instant and meta state is 0, as for a single fresh
        // touch.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private static void idleFor(int seconds) {
        // Moves the main looper's clock forward without any real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
