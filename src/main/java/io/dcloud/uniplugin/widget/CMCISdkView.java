/*
 * A MCISdkView that passes every touch event it receives on to an optional second CMCISdkView, set
 * with setCMCISdkView, so both views get the same input. The second view's return values are
 * ignored; this view's own handling decides what is returned.
 */
package io.dcloud.uniplugin.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.nortetec.play.MCISdkView;

public class CMCISdkView extends MCISdkView {

    private CMCISdkView proxyView;

    public CMCISdkView(Context context) {
        super(context);
    }

    public CMCISdkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CMCISdkView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (proxyView != null) {
            // If the target view has its own target set, the event is passed on again from there.
            proxyView.dispatchTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (proxyView != null) {
            proxyView.onInterceptTouchEvent(ev);
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (proxyView != null) {
            proxyView.onTouchEvent(ev);
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Passing null stops the forwarding.
     */
    public void setCMCISdkView(CMCISdkView view) {
        proxyView = view;
    }
}
