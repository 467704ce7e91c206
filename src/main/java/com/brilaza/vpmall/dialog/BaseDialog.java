/*
 * Base for dialogs that put a view binding inside a Material alert dialog with a transparent
 * background and side insets. The constructor builds the binding through the subclass, creates the
 * dialog and hides the content. show posts the dialog to the main thread. onShow either animates
 * the content in or reveals it at once, and only then calls the subclass init(View) to wire up
 * listeners. Closeables registered with takeCare are closed once, on whichever comes first of
 * cancel() or the dialog's cancel callback.
 */
package com.brilaza.vpmall.dialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnticipateOvershootInterpolator;

import androidx.appcompat.app.AlertDialog;
import androidx.viewbinding.ViewBinding;

import com.brilaza.vpmall.R;
import com.blankj.utilcode.util.ScreenUtils;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseDialog<T extends ViewBinding> implements DialogInterface.OnCancelListener, DialogInterface.OnShowListener, DialogInterface.OnDismissListener {
    private static int mDialogCount = 0;
    private final Handler mHandle = new Handler(Looper.getMainLooper());
    private final List<Closeable> mCareList = new ArrayList<>();
    protected boolean sendDismissMsg = true;
    protected boolean animOut = true;
    /**
     * Set on the first cleanup, so the close list runs at most once even though both cancel() and
     * onCancel call it.
     */
    private boolean isClean = false;
    protected boolean isCancel = false;
    protected T viewBinding;

    private AlertDialog mDialog;
    private View mView;

    public BaseDialog(Activity activity) {
        init(activity, false);
    }

    public BaseDialog(Activity activity, boolean cancelable) {
        init(activity, cancelable);
    }

    protected abstract T buildViewBinding(LayoutInflater inflater);

    private void init(Activity activity, boolean cancelable) {
        viewBinding = buildViewBinding(LayoutInflater.from(activity));
        mView = viewBinding.getRoot();
        mDialog = new MaterialAlertDialogBuilder(activity, R.style.Theme_MD_Dialog_Shape)
                .setCancelable(cancelable)
                .setBackgroundInsetBottom(0)
                .setBackgroundInsetTop(0)
                .setBackgroundInsetStart(activity.getResources().getDimensionPixelSize(R.dimen.dp10))
                .setBackgroundInsetEnd(activity.getResources().getDimensionPixelSize(R.dimen.dp10))
                .setBackground(new ColorDrawable(Color.TRANSPARENT))
                .setView(viewBinding.getRoot())
                .setOnCancelListener(this)
                .setOnDismissListener(this)
                .create();
        // The content starts at 30% scale, fully transparent and GONE, so nothing flashes at full
        // size before onShow reveals it.
        resetView();
        viewBinding.getRoot().setVisibility(View.GONE);
        // The builder has no show listener, so this one is set on the created dialog.
        mDialog.setOnShowListener(this);
    }

    public void disableCancelable() {
        mDialog.setCancelable(false);
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // animOut defaults to true; a subclass can clear it to skip the 400 ms entrance and get
        // init(View) at once.
        if (animOut) {
            animShow();
        } else {
            animDoneView();
            /*
             * 3. 初始化诸如按钮监听的操作就放到这里去做了
             */
            init(mView);
        }

    }

    private void resetView() {
        mView.setScaleX(0.3f);
        mView.setScaleY(0.3f);
        mView.setAlpha(0.0f);
    }

    private void animDoneView() {
        mView.setVisibility(View.VISIBLE);
        mView.setScaleX(1.0f);
        mView.setScaleY(1.0f);
        mView.setAlpha(1.0f);
    }

    private void animShow() {
        resetView();
        // Alpha runs from 0 to 1 and both scales from 0.3 to 1, all together over 400 ms. The
        // anticipate-overshoot interpolator with tension 1.2 first dips slightly below the start
        // values, then passes 1 before it settles.
        ObjectAnimator ova = ObjectAnimator.ofFloat(mView, "Alpha", 0.0f, 1.0f);
        ObjectAnimator ox = ObjectAnimator.ofFloat(mView, "ScaleX", 0.3f, 1.0f);
        ObjectAnimator oy = ObjectAnimator.ofFloat(mView, "ScaleY", 0.3f, 1.0f);
        AnimatorSet mAnimatorSet = new AnimatorSet();
        mAnimatorSet.playTogether(ova, ox, oy);
        mAnimatorSet.setDuration(400L);
        mAnimatorSet.setInterpolator(new AnticipateOvershootInterpolator(1.2f));
        mAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                mView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // init(View) runs only after the animation ends, so listeners are not attached
                // while the content is still growing. It runs again on every show.
                animDoneView();
                /*
                 * 3. 初始化诸如按钮监听的操作就放到这里去做了
                 */
                init(mView);
            }
        });
        mAnimatorSet.start();
    }

    protected abstract void init(View view);

    @Override
    public void onDismiss(DialogInterface dialog) {

    }

    @Override
    public void onCancel(DialogInterface dialog) {
        /*
            清理操作放到这里去做了
        */
        cleanDialog();
    }

    private void cleanDialog() {
        if (!isClean) {
            isClean = true;
            doCloseCareList();
        }
    }

    /**
     * Closes in registration order. A failing close is printed and the loop continues, then the
     * list is emptied so nothing is closed twice.
     */
    private void doCloseCareList() {
        for (Closeable closeable : mCareList) {
            try {
                closeable.close();
            } catch (Exception err) {
                err.printStackTrace();
            }
        }
        mCareList.clear();
    }

    protected void takeCare(Closeable closeable) {
        // Entries that are equal are ignored, so a resource registered twice is closed once.
        if (!mCareList.contains(closeable)) {
            mCareList.add(closeable);
        }
    }

    /**
     * 展示
     */
    public void show() {
        // The counter is static and show may be called from any thread, so it changes under the
        // class lock.
        synchronized (BaseDialog.class) {
            mDialogCount++;
        }
        // Posted to the main looper, so the dialog appears on a later UI-thread pass even when
        // show is called on the UI thread.
        mHandle.post(() -> mDialog.show());
    }

    protected void setFullContent() {
        // Stretches the window to full width and to the screen height reported by ScreenUtils,
        // centred.
        WindowManager.LayoutParams params = mDialog.getWindow().getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ScreenUtils.getScreenHeight();
        params.gravity = Gravity.CENTER;
        mDialog.getWindow().setAttributes(params);
    }

    /**
     * 取消
     */
    public void cancel() {
        // isCancel makes this one-shot: any later call returns here without closing anything.
        if (isCancel) {
            return;
        }
        isCancel = true;

        try {
            synchronized (BaseDialog.class) {
                mDialogCount--;
                if (mDialogCount < 0) {
                    mDialogCount = 0;
                }
            }
            // Cleanup runs before mDialog.cancel because that call also reaches onCancel on this
            // listener, and isClean turns that second cleanup into a no-op. If the dialog is not
            // showing, only the counter changes.
            if (mDialog != null && mDialog.isShowing()) {
                // 主动清理一次，关闭 mCareList 中登记的资源
                cleanDialog();
                // 这里才是通知UI，销毁本对话框
                mDialog.cancel();
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    public boolean isShowing() {
        return mDialog != null && mDialog.isShowing();
    }

}
