/*
 * Static helpers that let a dialog take keyboard focus, show or hide the soft keyboard through
 * InputMethodManager, and clear View references held in the manager's internal fields. Each method
 * works on its own and holds no state.
 */
package io.dcloud.uniplugin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.IBinder;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.lang.reflect.Field;

public class InputMethodUtils {

    public static void setDialogInput(Dialog dialog) {
        // Clearing both flags lets the dialog window take focus and interact with the input
        // method.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        //始终显示软键盘
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }


    /**
     * 强制显示输入框输入法
     */
    public static void showEditTextInput(Context context, EditText editText) {
        // SHOW_FORCED keeps the keyboard up until it is hidden explicitly.
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
    }


    /**
     * 隐藏键盘
     */
    public static void hideEditTextInput(Activity activity) {
        // Does nothing when no view has focus or the focused view has no window token, since
        // hiding needs that token.
        View currentFocus = activity.getCurrentFocus();
        if (currentFocus != null) {
            IBinder windowToken = currentFocus.getWindowToken();
            if (windowToken != null) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(windowToken, 0);
            }
        }
    }

    /**
     * 隐藏键盘
     */
    public static void hideEditTextInput(Context context, View currentFocus) {
        if (currentFocus != null) {
            IBinder windowToken = currentFocus.getWindowToken();
            if (windowToken != null) {
                // Looks up the service through the application context, so any context works as
                // the first argument.
                InputMethodManager inputMethodManager = (InputMethodManager) context.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(windowToken, 0);

            }
        }
    }

    /**
     * 通过反射清除输入法管理器持有的View引用，避免内存泄漏
     */
    public static void fixInputMethodManagerLeak(Context destContext) {
        if (destContext == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) destContext.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        // Internal fields of the manager; a name that does not exist on the running platform
        // throws and is skipped.
        String[] arr = new String[]{"mLastSrvView","mCurRootView", "mServedView", "mNextServedView"};
        Field f;
        for (int i = 0;i < arr.length;i++) {
            String param = arr[i];
            try{
                f = imm.getClass().getDeclaredField(param);
                if (!f.isAccessible()) {
                    f.setAccessible(true);
                }
                Object obj_get = f.get(imm);
                // Only fields that currently hold a View are cleared; a failure on one field is
                // swallowed and the loop goes on to the next name.
                if(obj_get instanceof View){
                    f.set(imm,null);
                }
            }catch(Throwable t){

            }
        }
    }
}
