/*
 * Turns Android touch and mouse MotionEvents into either SWDataSource.sendInputGameController
 * calls or a TouchListener callback. Both handlers first map pointer positions from the surface
 * view's pixels onto the given screen size through updateTouchCoordinates, which fills the shared
 * touchX, touchY and pressures arrays that are then sent or handed to the listener. When
 * Util.isUseMouse() is set, mouse-style input goes out as numeric button and action codes, and
 * adjustMouseCursor sometimes adds a positioning send. Button, action and timing state persists
 * between calls, so events must arrive in order.
 */
package com.nortetec.play;

import android.graphics.Point;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import com.nortetec.play.log.MCILog;

public class TouchHandler {
    /**
     * Used only as a monitor; listener calls are made while holding it.
     */
    private byte[] lock;
    private TouchListener listener;
    private final int MAX_TOUCHES = 8;
    /**
     * Shared across calls and passed to the listener as-is; only the first count entries are
     * refreshed per event, and later entries keep older values.
     */
    private final int[] touchX = new int[MAX_TOUCHES];
    private final int[] touchY = new int[MAX_TOUCHES];
    private final float[] pressures = new float[MAX_TOUCHES];
    private int action;


    /**
     * Set when a new adjustMouseCursor window opens and cleared once that window's positioning
     * event is sent.
     */
    private boolean mouseFirstMove = true;
    /**
     * While true, adjustMouseCursor sends nothing.
     */
    private volatile boolean mouseLeftDown = false;

    /**
     * -9999 marks that no hover position has been recorded yet.
     */
    private int lastCoordinateX = -9999;
    private int lastCoordinateY = -9999;

    /**
     * Starting at 0 makes the first gap the whole epoch time, so the first call passes the 22500
     * ms check.
     */
    private long mouseHandlerTime = 0;
    private SWDataSource dataSource;
    private GLSurfaceView surfaceView;
    private int lastAdjustX = -9999;
    private int lastAdjustY = -9999;
    /**
     * Button state of the previous mouse event, -1 before any, used to tell which button was just
     * released.
     */
    private int lastButtonState = -1;
    /**
     * Last action sent for a button, used to suppress repeats of the same action.
     */
    private int lastSentAction = -1;

    public TouchHandler(SWDataSource dataSource, byte[] lock, TouchListener listener, GLSurfaceView surfaceView) {
        this.dataSource = dataSource;
        this.lock = lock;
        this.listener = listener;
        this.surfaceView = surfaceView;
    }

    /**
     * Returns true only when it sends a positioning event, code 24 with the first pointer's
     * coordinates. A gap above Util.getAdjustMouseCursorTime() restarts the window and marks the
     * next move as first; once one event has been sent, later calls in the same window return
     * false. For example, with a send already made and the gap still under that time, a 500-pixel
     * jump sends nothing.
     */
    private boolean adjustMouseCursor(int buttons, int[] mX, int[] mY) {
        long gap = System.currentTimeMillis() - mouseHandlerTime;
        int offsetX = Math.abs(mX[0] - lastAdjustX);
        int offsetY = Math.abs(mY[0] - lastAdjustY);

        MCILog.d(16, "adjustMouseCursor gap: " + gap + ", mIsMouseFirstMove: " +
                mouseFirstMove + ", buttons: " + buttons + ", gapX: " + offsetX + ", gapY: " +
                offsetY + ", time1: " + Util.ADJUST_MOUSE_MIN + ", time2: " +
                Util.getAdjustMouseCursorTime() + ", mMouseHandlerTime: " +
                mouseHandlerTime + ", mIsMouseLeftDown: " + mouseLeftDown);

        // Only adjust when the left button is up and the cursor moved far enough or enough time passed.
        if (!mouseLeftDown) {
            if (offsetX < Util.ADJUST_MOUSE_MIN && offsetY < Util.ADJUST_MOUSE_MIN &&
                    gap < 22500) {
                return false;
            }
        } else {
            return false;
        }

        if (gap > Util.getAdjustMouseCursorTime()) {
            mouseFirstMove = true;
            mouseHandlerTime = System.currentTimeMillis();
        }

        if (mouseFirstMove) {
            lastAdjustX = mX[0];
            lastAdjustY = mY[0];
            MCILog.d(16, "adjustMouseCursor send adjust x: " +
                    mX[0] + ", y: " + mY[0]);
            dataSource.sendInputGameController(0, 0, 24,
                    0, 0, mX[0], mY[0],
                    0, 0);
            mouseFirstMove = false;
            return true;
        }

        return false;
    }

    /**
     * Scales each pointer's view position by its ratio to the surface view size onto the
     * screenSize grid. When the target is not wider than tall and isPortrait is false, the axes
     * rotate: x = width*(1 - yRatio), y = height*xRatio. Example: screen 1080x1920, view 1920x1080
     * and touch (480, 270) give ratios 0.25 and 0.25, so x = 810 and y = 480.
     */
    private void updateTouchCoordinates(MotionEvent event, Point screenSize, boolean isPortrait) {
        int surfaceViewWidth = surfaceView.getWidth();
        int surfaceViewHeight = surfaceView.getHeight();
        int width = screenSize.x;
        int height = screenSize.y;
        // With Util.isIgnoreTouchResolution() set, a landscape screenSize is swapped to portrait
        // dimensions, which routes it to the portrait or rotated branch below.
        if (Util.isIgnoreTouchResolution() && (width > height)) {
            width = screenSize.y;
            height = screenSize.x;
        }
        // Pointers past the eighth are ignored because the arrays hold MAX_TOUCHES entries.
        int pointerCount = Math.min(event.getPointerCount(), MAX_TOUCHES);
        for (int i = 0; i < pointerCount; i++) {
            if (i >= MAX_TOUCHES)
                break;

            float currentX = event.getX(i);
            float currentY = event.getY(i);
            MCILog.d(16, "onTouchEvent, currentX:" + currentX + ", currentY:" + currentY);
            float widthRatio = currentX / (surfaceViewWidth * 1.0f);
            float heightRatio = currentY / (surfaceViewHeight * 1.0f);

            if (width > height) {
                touchX[i] = (int) (width * widthRatio);
                touchY[i] = (int) (height * heightRatio);
            } else {
                if (isPortrait) {
                    touchX[i] = (int) (width * widthRatio);
                    touchY[i] = (int) (height * heightRatio);
                } else {
                    touchX[i] = (int) (width * (1.0f - heightRatio));
                    touchY[i] = (int) (height * widthRatio);
                }
            }

            MCILog.d(17, "onTouchEvent, mX:" + touchX[i] + ", mY:" + touchY[i]);
            // 将触摸点的压力值保存到数组中。
            pressures[i] = event.getPressure(i);
        }
    }


    public void release() {
        dataSource = null;
        surfaceView = null;
        lock = null;
        listener = null;
    }

    /**
     * Translates mouse buttons and scrolling into sendInputGameController calls and returns
     * whether an event was sent. The current button state picks the code, with action 1 on press.
     * With no button held, a scroll sends code 21; any other event lets lastButtonState pick a
     * release, action 2, for the button just let go. Left-button cases return false before
     * lastButtonState is recorded.
     */
    public boolean handleMouseEvent(MotionEvent event, Point screenSize, boolean isPortrait) {
        boolean sendEvent = false;
        int buttonsBtn = event.getButtonState();
        int actionBtn;
        int buttons = -1;
        switch (buttonsBtn) {
            case MotionEvent.BUTTON_PRIMARY:
                MCILog.d(16, "left mouse button down");
                if (event.getAction() == MotionEvent.ACTION_SCROLL) {
                    MCILog.d(16, "middle mouse move");
                    buttons = 21;
                    sendEvent = true;
                    // Negative vertical scroll maps to action 1; zero or positive maps to action
                    // 2.
                    if (event.getAxisValue(MotionEvent.AXIS_VSCROLL) < 0) {
                        actionBtn = 1;
                    } else {
                        actionBtn = 2;
                    }
                } else {
                    return false;
                }
                break;
            case MotionEvent.BUTTON_SECONDARY:
            case MotionEvent.BUTTON_BACK:
                sendEvent = true;
                MCILog.d(16, "right mouse button down");
                actionBtn = 1;
                buttons = 20;
                break;
            case MotionEvent.BUTTON_TERTIARY:
                sendEvent = true;
                MCILog.d(16, "middle mouse button down");
                actionBtn = 1;
                buttons = 23;
                break;
            default:
                actionBtn = -1;
                buttons = -1;
                sendEvent = false;
                break;
        }

        if (!sendEvent) {
            if (event.getAction() == MotionEvent.ACTION_SCROLL) {
                MCILog.d(16, "middle mouse move");
                if (event.getAxisValue(MotionEvent.AXIS_VSCROLL) < 0) {
                    actionBtn = 1;
                } else {
                    actionBtn = 2;
                }

                // Scrolls whose magnitude truncates to more than 2 get Util.getAdjustMouseHover()
                // - 1 extra sends, each followed by a 50 ms sleep on the calling thread. Example:
                // hover 3 and vscroll -3.5 give two extra action-1 sends and 100 ms of sleeping
                // before the regular send below.
                if (Math.abs((int) Math.abs(event.getAxisValue(MotionEvent.AXIS_VSCROLL))) > 2) {
                    for (int i = 1; i < Util.getAdjustMouseHover(); i++) {
                        MCILog.d(16, "handleMouse send1 action：" + actionBtn + ", buttons: 21, vscroll: " + Util.getAdjustMouseHover());
                        dataSource.sendInputGameController(0, actionBtn, 21,
                                0, 0, 0, 0,
                                0, 0);
                        Util.sleep(50);
                    }
                }
                buttons = 21;
                sendEvent = true;
            } else {
                // With no button held and no scroll, a release is reported for the button held on
                // the previous event; if no previous state matches, nothing is sent.
                switch (lastButtonState) {
                    case MotionEvent.BUTTON_PRIMARY:
                        MCILog.d(16, "left mouse button up");
                        return false;
                    case MotionEvent.BUTTON_SECONDARY:
                    case MotionEvent.BUTTON_BACK:
                        MCILog.d(16, "right mouse button up");
                        actionBtn = 2;
                        buttons = 20;
                        sendEvent = true;
                        break;
                    case MotionEvent.BUTTON_TERTIARY:
                        MCILog.d(16, "middle mouse button up");
                        actionBtn = 2;
                        buttons = 23;
                        sendEvent = true;
                        break;
                }
            }
        }

        if (sendEvent && dataSource != null) {
            if (actionBtn >= 0 && buttons > 0) {
                updateTouchCoordinates(event, screenSize, isPortrait);
                // The positioning event, if any, goes out before the button event and uses this
                // event's first pointer.
                adjustMouseCursor(buttons, touchX, touchY);
                if (buttons == 19) {
                    if (actionBtn == 2) {
                        mouseLeftDown = false;
                    } else {
                        mouseLeftDown = true;
                    }
                }
                // Code 21 always sends; other codes send only when the action differs from the
                // last one sent, so a held button repeated across events goes out as one press and
                // later one release.
                if (buttons == 21 || lastSentAction != actionBtn) {
                    if (buttons != 19) {
                        MCILog.d(16, "handle aMouse sendction：" + actionBtn + ", buttons: " + buttons);
                        dataSource.sendInputGameController(0, actionBtn, buttons,
                                0, 0, 0, 0,
                                0, 0);
                    }
                }
                // Forcing 2 after a scroll means a following press, action 1, is never suppressed.
                if (buttons == 21) {
                    lastSentAction = 2;
                } else {
                    lastSentAction = actionBtn;
                }
            }
        }
        // Recorded even when dataSource is null, so release detection still works on later events.
        lastButtonState = event.getButtonState();
        return sendEvent;
    }

    /**
     * Routes one touch event and always returns true. With Util.isUseMouse() set, finger or mouse
     * downs and ups become code 19 sends, and moves may be absorbed by cursor positioning; all
     * other events reach the listener with up to 8 pointers.
     */
    public boolean handleTouchEvent(MotionEvent event, Point screenSize, boolean isPortrait) {
        MCILog.d(16, "event.getToolType(0) " + event.getToolType(0) + "event.getAction()：" + event.getAction() +
                ", event: " + event.toString());
        // After release() nothing is delivered.
        if (listener == null) {
            return true;
        }
        // Masking drops the pointer-index bits, so secondary-pointer downs and ups show up as
        // ACTION_POINTER_DOWN and ACTION_POINTER_UP.
        action = event.getAction() & MotionEvent.ACTION_MASK; // 获取触摸事件的动作类型

        int count = Math.min(event.getPointerCount(), MAX_TOUCHES);
        updateTouchCoordinates(event, screenSize, isPortrait);
        if ((event.getAction() == MotionEvent.ACTION_DOWN ||
                event.getAction() == MotionEvent.ACTION_UP) &&
                (event.getToolType(0) == MotionEvent.TOOL_TYPE_MOUSE ||
                        event.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER) &&
                Util.isUseMouse()) {
            // A down first sends positioning code 24 at the first pointer, then code 19 with
            // action 1; an up sends only code 19 with action 2. Neither reaches the listener.
            int nextDataAction = 2;
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                mouseLeftDown = true;
                dataSource.sendInputGameController(0, 0, 24, 0, 0, touchX[0], touchY[0], 0, 0);
                nextDataAction = 1;
            } else {
                mouseLeftDown = false;
                nextDataAction = 2;
            }
            MCILog.d(16, "HandlerTouchEvent send action: " + nextDataAction + "buttons: 19, x: " + touchX[0] + ", y: " + touchY[0]);
            dataSource.sendInputGameController(0, nextDataAction, 19, 0, 0, 0, 0, 0, 0);
            return true;
        }
        // Such moves reach the listener as ACTION_HOVER_MOVE, except that a move which triggers a
        // positioning send, or the very first move, is consumed here.
        if ((action == MotionEvent.ACTION_HOVER_MOVE || (action == MotionEvent.ACTION_MOVE &&
                (event.getToolType(0) == MotionEvent.TOOL_TYPE_MOUSE ||
                        event.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER))) && Util.isUseMouse()) {
            action = MotionEvent.ACTION_HOVER_MOVE;
            int nextButtons = 22;
            MCILog.d(16, "mouse move1 x: " + touchX[0] + ", y: " + touchY[0] + ", mLastCoordinateX: " + lastCoordinateX + ", mLastCoordinateY: " + lastCoordinateY);
            // lastCoordinateX stays -9999 only until the first move gets here; after that, only a
            // positioning send consumes a move.
            if (adjustMouseCursor(nextButtons, touchX, touchY) || lastCoordinateX == -9999) {
                lastCoordinateX = touchX[0];
                lastCoordinateY = touchY[0];
                return true;
            }
        }
        // Rechecked inside the lock because release() can null the listener after the check at the
        // top.
        synchronized (lock) {
            if (listener != null) {
                listener.OnTouchEvent(action, count, touchX, touchY, pressures, event);
            }
        }
        return true;
    }

}
