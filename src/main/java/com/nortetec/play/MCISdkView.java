/*
 * Hosts two full-size video views and shows one at a time: a GL view for hardware decode and a
 * view-based one for software decode. Switching between them is posted as a message to a handler
 * on the main looper, so setUsingSoftDecode can be called from any thread. In force-portrait mode,
 * the video size and orientation setters and a first pass after layout, which reads the measured
 * view size, all feed one layout routine. That routine resizes whichever view is currently
 * visible. After detach both views are dropped, and the handler and the layout routine then do
 * nothing.
 */
package com.nortetec.play;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.nortetec.play.log.MCILog;

public class MCISdkView extends FrameLayout {

    /**
     * GL view used for hardware decode; it is visible by default and null after detach.
     */
    private SWDisplay glDisplay;

    private SWViewDisplay swViewDisplay;

    private DisplayHandler handler;

    /**
     * Chooses which view getSwDisplay returns; it defaults to false, so the GL view.
     */
    private boolean useSoftDecode;

    /**
     * Video and screen sizes start at -1, meaning unknown, and updateVideoLayout waits until all
     * of them are positive.
     */
    private int videoWidth = -1;

    private int videoHeight = -1;

    /**
     * Set by setVideoOrientation; updateVideoLayout fits orientation 0 by aspect ratio, swaps the
     * screen sides for 1 and fills the screen for any other value.
     */
    private int videoOrientation = -1;

    private int mScreenWidth = -1;

    private int mScreenHeight = -1;

    /**
     * Both views post this in initViews, so it runs after each one is first laid out, when
     * measured sizes are no longer 0. It takes the GL view's size, falls back to the soft view's
     * size when that is 0, then reapplies the layout.
     */
    private Runnable layoutUpdater = new Runnable() {
        @Override
        public void run() {
            try{
                mScreenWidth = glDisplay.getMeasuredWidth();
                mScreenHeight = glDisplay.getMeasuredHeight();
                if(mScreenWidth < 1 || mScreenHeight < 1){
                    mScreenWidth = swViewDisplay.getMeasuredWidth();
                    mScreenHeight = swViewDisplay.getMeasuredHeight();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            updateVideoLayout();
        }
    };

    public MCISdkView(Context context) {
        super(context);
        initViews(context);
    }

    public MCISdkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public MCISdkView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * Acts only in force-portrait mode, only once video size, orientation and screen size are all
     * set (-1 means not yet known) and only while the views are not released. Example: a
     * 1080x1920 screen with a 720x1280 video of orientation 0 gives ratio 0.5625, height 1080 and
     * width 607.
     */
    private void updateVideoLayout(){
        if(!Util.getForcePortrait()){
            return;
        }

        if(  videoWidth <= 0
                || videoHeight <= 0
                || videoOrientation <= -1
                || mScreenWidth <= 0
                || mScreenHeight <= 0
                || swViewDisplay == null){
            return;
        }
        MCILog.d(10, "videoWidth = " + videoWidth + ", videoHeight = " + videoHeight + ", videoOrientation = " + videoOrientation + ", mScreenWidth = " + mScreenWidth + ", mScreenHeight = " + mScreenHeight);
        // Resize the view that is on screen: the GL view unless the soft view is shown.
        View displayView = glDisplay;
        if(swViewDisplay.getVisibility() == View.VISIBLE){
            displayView = swViewDisplay;
        }
        int dstWidth = 0,dstHeight = 0;
        // Computed in float so that, for example, 720/1280 gives 0.5625 rather than 0.
        float videoRatio = videoWidth / (videoHeight * 1.0f);
        if(mScreenWidth < mScreenHeight){
            // Orientation 0 on a portrait screen fits the video's height to the screen width and
            // keeps the video's ratio.
            if(videoOrientation == 0 && Util.getForcePortrait()){
                //竖屏视频
                dstHeight = mScreenWidth;
                dstWidth = (int)(dstHeight * videoRatio);
            }else{
                //横屏视频
                if(videoOrientation == 1){
                    // Orientation 1 swaps the screen sides: a 1080x1920 screen gives a 1920x1080
                    // view, wider than the screen and kept centred by the gravity set in
                    // initViews.
                    dstWidth = mScreenHeight;
                    dstHeight = mScreenWidth;
                }else{
                    // Any other orientation fills the screen.
                    dstWidth = mScreenWidth;
                    dstHeight = mScreenHeight;
                }
            }
        }else{
            // On a landscape screen, orientation 0 fits the height to the screen height, so a
            // 1920x1080 screen and a 720x1280 video give 607x1080; any other orientation fills the
            // screen.
            if(videoOrientation == 0 && Util.getForcePortrait()){
                //横屏屏幕竖屏视频
                dstHeight = mScreenHeight;
                dstWidth = (int)(dstHeight * videoRatio);
            }else{
                dstWidth = mScreenWidth;
                dstHeight = mScreenHeight;
            }
        }

        MCILog.d(10, "dstWidth = " + dstWidth + "; dstHeight = " + dstHeight);
        // Editing and re-setting the existing params keeps the centre gravity from initViews and
        // requests a new layout.
        ViewGroup.LayoutParams lp = displayView.getLayoutParams();
        lp.width = dstWidth;
        lp.height = dstHeight;
        displayView.setLayoutParams(lp);
    }

    private void initViews(Context context) {
        glDisplay = new SWDisplay(context.getApplicationContext());
        swViewDisplay = new SWViewDisplay(context.getApplicationContext());

        // One params object, full size and centred, is given to both views.
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.CENTER;
        glDisplay.setLayoutParams(lp);
        swViewDisplay.setLayoutParams(lp);
        addView(glDisplay);
        addView(swViewDisplay);

        // Only the GL view starts visible, which matches the false default of useSoftDecode.
        swViewDisplay.setVisibility(View.GONE);
        swViewDisplay.post(layoutUpdater);
        glDisplay.post(layoutUpdater);
        // Visibility switches run on the main thread through this handler.
        handler = new DisplayHandler(Looper.getMainLooper());
    }

    public void setVideoSize(int videoWidth,int videoHeight){
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        updateVideoLayout();
    }

    /**
     * Returns the view for the current decode mode, or null after detach.
     */
    public View getSwDisplay() {
        return useSoftDecode ? swViewDisplay : glDisplay;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The display fields are null after this; the handler and the layout update check for null
        // before each use.
        removeAllViews();
        glDisplay = null;
        swViewDisplay = null;
    }

    /**
     * getSwDisplay reflects the new mode at once, but the visibility change happens later, when
     * the main thread handles the message.
     */
    public void setUsingSoftDecode(boolean usingSoftDecode) {
        useSoftDecode = usingSoftDecode;
        if (handler != null) {
            handler.sendEmptyMessage(useSoftDecode ? 1 : 0);
        }
    }

    public void setVideoOrientation(int orientation){
        videoOrientation = orientation;
        updateVideoLayout();
    }

    /**
     * Message 0 hides the soft view and shows the GL view, and message 1 does the reverse. If the
     * view to hide is null, the other view is left unchanged as well.
     */
    private class DisplayHandler extends Handler {

        public DisplayHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 0:
                    if (swViewDisplay == null) {
                        return;
                    }
                    swViewDisplay.setVisibility(View.GONE);
                    if (glDisplay == null) {
                        return;
                    }
                    glDisplay.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    if (glDisplay == null) {
                        return;
                    }
                    glDisplay.setVisibility(View.GONE);
                    if (swViewDisplay == null) {
                        return;
                    }
                    swViewDisplay.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }
}
