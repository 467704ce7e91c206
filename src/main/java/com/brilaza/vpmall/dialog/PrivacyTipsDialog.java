/*
 * Shows the privacy-consent dialog: a text block with two clickable spans that open the user
 * agreement and privacy policy pages, plus an accept button and a close link. Callers set the
 * denied action with setDeniedRunnable and, if needed, setTip, then call show(Runnable) with the
 * granted action. Accept or close first cancels the dialog, then runs its own callback, then
 * clears both callbacks, so neither runs again until they are set anew. In tip mode only the
 * dismiss text is visible, and it runs no callback.
 */
package com.brilaza.vpmall.dialog;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;

import com.brilaza.vpmall.R;
import com.brilaza.vpmall.databinding.DialogPrivacyTipsBinding;
import com.brilaza.vpmall.ui.PrivacyPolicyActivity;
import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.ColorUtils;
import com.blankj.utilcode.util.SpanUtils;

public class PrivacyTipsDialog extends BaseDialog<DialogPrivacyTipsBinding> {

    private boolean isActiveExecution;

    public PrivacyTipsDialog(Activity context) {
        super(context, true);
    }

    public PrivacyTipsDialog(Activity context, boolean isActiveExecution) {
        super(context, true);
        this.isActiveExecution = isActiveExecution;
    }

    @Override
    protected DialogPrivacyTipsBinding buildViewBinding(LayoutInflater inflater) {
        return DialogPrivacyTipsBinding.inflate(inflater);
    }

    @Override
    protected void init(View view) {
        // Default layout shows accept and close and hides the dismiss-only tip; the isTip block at
        // the end of init overrides this, so it must stay after these lines.
        viewBinding.button.setVisibility(View.VISIBLE);
        viewBinding.tvDialogTip.setVisibility(View.GONE);
        viewBinding.tvClose.setVisibility(View.VISIBLE);

        viewBinding.button.setOnClickListener(view1 -> {
            cancel();
            if (mOnGrantedRunnable != null) {
                mOnGrantedRunnable.run();
            }
            mOnGrantedRunnable = null;
            mOnDeniedRunnable = null;
        });

        viewBinding.tvClose.setOnClickListener(view1 -> {
            cancel();
            if (mOnDeniedRunnable != null) {
                mOnDeniedRunnable.run();
            }
            mOnGrantedRunnable = null;
            mOnDeniedRunnable = null;
        });

        // Dismiss path used in tip mode: it only cancels, leaving both callbacks set and unrun.
        viewBinding.tvDialogTip.setOnClickListener(view1 -> {
            cancel();
        });

        viewBinding.tvPermissionTitle.setText(R.string.welcome_permission_privacy_title);
        // Strings come from the top activity, not the dialog's own context. Each setClickSpan
        // applies to the text appended just before it, so text_2 opens the user agreement and
        // text_4 the privacy policy.
        Activity topActivity = ActivityUtils.getTopActivity();
        SpanUtils.with(viewBinding.tvPermissionTipFirst)
                .append(topActivity.getString(R.string.permission_privace_text_1))
                .append(topActivity.getString(R.string.permission_privace_text_2))
                .setClickSpan(ColorUtils.getColor(R.color.privay_click_span), true, view1 -> agreement())
                .append(topActivity.getString(R.string.permission_privace_text_3))
                .append(topActivity.getString(R.string.permission_privace_text_4))
                .setClickSpan(ColorUtils.getColor(R.color.privay_click_span), true, view1 -> privacy())
                .appendLine()
                .append(topActivity.getString(R.string.permission_privace_tips_1))
                .appendLine()
                .append(topActivity.getString(R.string.permission_privace_tips_2))
                .appendLine()
                .create();

        // Read only when init runs, so setTip changes the layout only if it is called before then.
        if (isTip) {
            viewBinding.button.setVisibility(View.GONE);
            viewBinding.tvDialogTip.setVisibility(View.VISIBLE);
            viewBinding.tvClose.setVisibility(View.GONE);
        }
    }

    private Runnable mOnGrantedRunnable;

    private Runnable mOnDeniedRunnable;

    private boolean isTip;

    public void setTip() {
        isTip = true;
    }

    /**
     * Besides storing the denied action, this also calls disableCancelable() on the base dialog.
     */
    public void setDeniedRunnable(final Runnable deniedRunnable) {
        mOnDeniedRunnable = deniedRunnable;
        disableCancelable();
    }

    /**
     * Stores the granted action before show(), so it is already in place by the time the accept
     * button can be pressed.
     */
    public void show(Runnable granted) {
        mOnGrantedRunnable = granted;
        show();
    }

    private void agreement() {
        PrivacyPolicyActivity.show(ActivityUtils.getTopActivity(), PrivacyPolicyActivity.USER_AGREEMENT);
    }

    private void privacy() {
        PrivacyPolicyActivity.show(ActivityUtils.getTopActivity(), PrivacyPolicyActivity.PRIVACY_POLICY);
    }
}
