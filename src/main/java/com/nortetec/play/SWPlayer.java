/*
 * Abstract base for the stream player. create picks the soft or hard implementation from the
 * decode type and returns null for any other value. Subclasses supply the lifecycle (start, pause,
 * resume, stop, release) and display binding. The base holds the context, data source, display, id
 * and size listener in protected fields they share.
 */
package com.nortetec.play;

import android.content.Context;

public abstract  class SWPlayer {
    public static final int DECODE_TYPE_SOFT = 1;
    public static final int DECODE_TYPE_HARD = 2;


    private static final String TAG = "SWPlayer-j";
    protected Context mActivity = null;
    protected StreamPlayer mDataSource=null;
    /**
     * A zero-length array kept only for its monitor, as a lock object for subclasses.
     */
    protected byte [] lock = new byte[0];
    protected volatile boolean started = false;

    protected SWVideoDisplay mSurfaceView=null;

    public abstract void pause();

    /**
     * getId returns this value, which stays 0 unless a subclass assigns it. PlayManager keys each
     * data source on it.
     */
    protected int mId = 0;

    public int getId() {
        return mId;
    }

    protected PlayerEventListener mOnVideoSizeChangedListener;

    protected SWPlayer() {
    }

    public static SWPlayer create(Context context, int type){

        if (type == DECODE_TYPE_SOFT){
            return new SWPlayerSoftImpl(context);
        }else if (type == DECODE_TYPE_HARD) {
            return new SWPlayerHardImpl(context);
        }
        return null;
    }


    /**
     * The parameter is stored as the audio-resume flag, so true means audio plays.
     */
    public void audioPauseResume(boolean resume) {
        Util.setAudioResume(resume);
    }

    public abstract SWVideoDisplay detachDisplay();
    public StreamPlayer getDataSource() {
        return mDataSource;
    }

    public SWVideoDisplay getmSurfaceView() {
        return mSurfaceView;
    }

    public abstract void release();

    public abstract void resume() ;

    public abstract void setDataSource(StreamPlayer dataSource);

    public abstract void setDisplay(SWVideoDisplay mSurfaceView);

    public void setOnVideoSizeChangedListener(PlayerEventListener listener){
        mOnVideoSizeChangedListener = listener;
    }

    public abstract int start() ;

    public abstract void stop();

    public static interface PlayerEventListener {
        public void onVideoSizeChanged(SWPlayer mp, int width, int height);
        public void onPlayerEvent(final SWPlayer mp, final int event);
        public void onPlayerError(SWPlayer mp, int what, int extra);
    }
}
