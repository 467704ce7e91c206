/*
 * A full-screen dialog that cannot be cancelled and shows the connecting layout. It offers empty
 * hooks for subclasses: view setup, clicks, cancel, show, dismiss and recycling. When its context
 * is a FragmentActivity, it watches that activity's lifecycle. Once the activity is destroyed, it
 * sets isDestory, calls recycleDialog, removes its observer, dismisses itself if showing and drops
 * the context.
 */
package io.dcloud.uniplugin.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.GenericLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import uni.dcloud.io.uniplugin_module.R;

public class ConnectingDialog extends Dialog implements View.OnClickListener, DialogInterface.OnCancelListener, DialogInterface.OnShowListener, DialogInterface.OnDismissListener {
    protected Context context;
    protected boolean isDestory = false;

    public ConnectingDialog(Context context) {
        super(context, R.style.night_dialog_style);
        this.context = context;
        // Back presses and taps outside do nothing, so onCancel runs only when cancel() is called
        // in code.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        setOnCancelListener(this);
        setOnShowListener(this);
        setOnDismissListener(this);
        // lifecycleObserver is declared further down, but field initializers run before the
        // constructor body, so it is already set here.
        registerObserver();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_connecting);
        // The hooks run after setContentView, so subclasses can look up views from the layout in
        // onInitView and fill them in onFillView.
        onInitView();
        onFillView();
    }

    @Override
    public void show() {
        super.show();
        // The window is stretched to match its parent on both axes after showing, so the dialog
        // covers the screen.
        setFullContent();
    }

    protected void setFullContent() {
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        attrs.width = WindowManager.LayoutParams.MATCH_PARENT;
        attrs.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(attrs);
    }

    protected void onInitView() {

    }

    protected void onFillView() {

    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onCancel(DialogInterface dialog) {

    }

    /**
     * Ids not found under view are skipped; the views that are found send their clicks to onClick.
     */
    protected void setClickable(View view, int... ids) {
        for (int id : ids) {
            View child = view.findViewById(id);
            if (child != null) {
                child.setOnClickListener(this);
            }
        }
    }

    protected void recycleDialog() {

    }

    @Override
    public void onDismiss(DialogInterface dialog) {

    }

    private final StatusLifecycleObserver lifecycleObserver = new StatusLifecycleObserver();

    private void registerObserver() {
        if (context instanceof FragmentActivity) {
            ((FragmentActivity) context).getLifecycle().addObserver(lifecycleObserver);
        }
    }

    /**
     * recycleDialog runs while context is still set; context is nulled last, so subclass code that
     * runs after destruction must check isDestory.
     */
    private void removeObserver() {
        isDestory = true;
        recycleDialog();
        if (context instanceof FragmentActivity) {
            ((FragmentActivity) context).getLifecycle().removeObserver(lifecycleObserver);
        }
        if (isShowing()) {
            dismiss();
        }
        context = null;
    }

    @Override
    public void onShow(DialogInterface dialog) {

    }

    private class StatusLifecycleObserver implements GenericLifecycleObserver {
        @Override
        public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
            // Only the DESTROYED state triggers cleanup; earlier lifecycle events are ignored.
            if (source.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
                removeObserver();
            }
        }
    }
}
