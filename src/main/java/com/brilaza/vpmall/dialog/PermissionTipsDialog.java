/*
 * Permission tip dialog that runs a granted or a denied callback, depending on which text the user
 * taps. A caller sets the callbacks, optionally switches to tip mode, and then calls
 * show(Runnable). The listeners are wired up in init(View), which BaseDialog calls after the
 * dialog appears.
 */
package com.brilaza.vpmall.dialog;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;

import com.brilaza.vpmall.R;
import com.brilaza.vpmall.databinding.DialogPermissionTipsBinding;
import com.blankj.utilcode.util.StringUtils;

public class PermissionTipsDialog extends BaseDialog<DialogPermissionTipsBinding> {
    private Runnable mOnGrantedRunnable;
    private Runnable mOnDeniedRunnable;
    private boolean isTip;
    private boolean isActiveExecution;

    public PermissionTipsDialog(Activity activity) {
        super(activity, true);
    }

    public PermissionTipsDialog(Activity activity, boolean isActiveExecution) {
        super(activity, true);
        this.isActiveExecution=isActiveExecution;
    }

    @Override
    protected DialogPermissionTipsBinding buildViewBinding(LayoutInflater inflater) {
        return DialogPermissionTipsBinding.inflate(inflater);
    }

    @Override
    protected void init(View view) {
        viewBinding.tvPermissionTipFirst.setText(StringUtils.getString(R.string.permission_privace_line1, StringUtils.getString(R.string.app_name)));
        viewBinding.button.setVisibility(View.VISIBLE);
        viewBinding.tvDialogTip.setVisibility(View.GONE);
        viewBinding.tvClose.setVisibility(View.VISIBLE);
        // Each handler cancels first, runs its callback, then clears both callbacks, so at most
        // one callback ever runs.
        viewBinding.button.setOnClickListener(v -> {
            cancel();
            if (mOnGrantedRunnable != null) {
                mOnGrantedRunnable.run();
            }
            mOnGrantedRunnable = null;
            mOnDeniedRunnable = null;
        });

        viewBinding.tvClose.setOnClickListener(v -> {
            cancel();
            if (mOnDeniedRunnable != null) {
                mOnDeniedRunnable.run();
            }
            mOnGrantedRunnable = null;
            mOnDeniedRunnable = null;
        });

        viewBinding.tvDialogTip.setOnClickListener(v -> {
            cancel();
        });
        // Tip mode leaves only the tip text, which cancels without running either callback. setTip
        // must be called before the dialog is shown, or init will not see it.
        if (isTip){
            viewBinding.button.setVisibility(View.GONE);
            viewBinding.tvDialogTip.setVisibility(View.VISIBLE);
            viewBinding.tvClose.setVisibility(View.GONE);
        }
    }

    public void setTip() {
        this.isTip = true;
    }

    public void setDeniedRunnable(Runnable onDeniedRunnable) {
        this.mOnDeniedRunnable = onDeniedRunnable;
        // Back presses and outside taps are turned off, so the dialog closes only through a button
        // that reports the choice.
        disableCancelable();
    }

    public void show(Runnable onGrantedRunnable) {
        mOnGrantedRunnable = onGrantedRunnable;
        show();
    }
}
