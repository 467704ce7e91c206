/*
 * Base of the soft and hard players, holding the lifecycle both follow. A player owns at most one
 * data source and one display. setDataSource and release() unhook the old source's stream listener
 * and close it, and setDisplay claims a display slot under the player's id; both keep the
 * display's input handler pointed at the current source. start() connects the source and then
 * calls the subclass's startOutput, all under the lock. release() stops the player, detaches and
 * releases the display, then releases the source. Renderers call onFirstFrame, which sends
 * EVENT_RENDERED_FIRST_FRAME once per start.
 */
package com.nortetec.play;

import android.content.Context;

/**
 * What the soft and hard players share: the data source they own and close when it is replaced
 * or released, the display slot they take for their decode type, and the first-frame report.
 */
abstract class SWPlayerBaseImpl extends SWPlayer implements PlaybackController, StreamPlayer.VideoStreamListener {
    protected final String TAG;
    private final int decodeType;
    /**
     * Cleared by each start() and set under the lock by the first onFirstFrame after it.
     */
    protected boolean firstFrameReported = false;

    SWPlayerBaseImpl(Context context, int decodeType, String tag) {
        mActivity = context;
        // Every player gets a new id from SWRuntime; displays use it to know which player holds
        // them.
        mId = SWRuntime.getInstance().nextPlayerId();
        this.decodeType = decodeType;
        TAG = tag;
    }

    @Override
    public void setDataSource(StreamPlayer dataSource) {
        // Passing the current source again only re-hooks it; a different source stops the player
        // if it is running, and the old source is unhooked and released outside the lock.
        if (mDataSource != null && mDataSource != dataSource) {
            if (started) {
                stop();
            }
            // Unhooked before release, so the old source's late stream events no longer reach this
            // player.
            mDataSource.setOnVideoStreamChangedListener(null);
            mDataSource.release();
        }
        synchronized (lock) {
            mDataSource = dataSource;
            dataSource.setOnVideoStreamChangedListener(this);
            if (mSurfaceView != null) {
                // Keeps input going to the session that is now current.
                mSurfaceView.setKeyEventHandler(dataSource.getKeyEventHandler());
            }
        }
    }

    @Override
    public void setDisplay(SWVideoDisplay display) {
        synchronized (lock) {
            // The same display again is a no-op; any other display first detaches the current one.
            if (display == mSurfaceView) {
                return;
            }
            detachDisplay();
            // If another player holds the display, this player is left with none, because its old
            // display was already detached above.
            if (!display.attach(decodeType, mId)) {
                SWLog.logInfo(TAG, "id:" + mId + ", setDisplay, display is used by another player");
                return;
            }
            display.init(decodeType, mId);
            mSurfaceView = display;
            if (mDataSource != null) {
                display.setKeyEventHandler(mDataSource.getKeyEventHandler());
            }
        }
    }

    @Override
    public SWVideoDisplay detachDisplay() {
        synchronized (lock) {
            SWVideoDisplay display = mSurfaceView;
            if (display != null) {
                display.detach(mId);
            }
            mSurfaceView = null;
            return display;
        }
    }

    /**
     * Connects the data source, then starts the player's output; returns the data source's result,
     * or -2 without one.
     */
    @Override
    public int start() {
        synchronized (lock) {
            if (mDataSource == null) {
                return -2;
            }
            // Set before the source connects, because its connection callbacks arrive inside
            // mDataSource.start(). A non-zero result, such as -2 from a released SWDataSource,
            // undoes started and skips startOutput.
            started = true;
            firstFrameReported = false;
            int ret = mDataSource.start();
            if (ret != 0) {
                started = false;
                return ret;
            }
            startOutput();
            SWLog.logInfo(TAG, "id:" + mId + ", start");
            return 0;
        }
    }

    /**
     * Called with the lock held once the data source has connected.
     */
    protected abstract void startOutput();

    @Override
    public void release() {
        // Order matters: output stops first, then the display is let go, and the source is
        // released last.
        if (started) {
            stop();
        }
        // detachDisplay clears mSurfaceView under the lock, so the display is released without the
        // lock held.
        SWVideoDisplay display = detachDisplay();
        if (display != null) {
            display.release();
        }
        synchronized (lock) {
            if (mDataSource != null) {
                mDataSource.setOnVideoStreamChangedListener(null);
                mDataSource.release();
                mDataSource = null;
            }
        }
        SWLog.logInfo(TAG, "id:" + mId + ", release");
    }

    /**
     * Reports a size change to the listener; PlayManager zeroes the size at each start, so the
     * first size after it always counts as a change.
     */
    protected void reportVideoSize(int width, int height) {
        Util.setVideoWidth(width);
        Util.setVideoHeight(height);
        // The size is stored every time, but the listener is told only when Util reports a change,
        // and the flag is cleared first so one change is reported once.
        if (Util.isVideoChanged()) {
            Util.setVideoChanged(false);
            if (mOnVideoSizeChangedListener != null) {
                mOnVideoSizeChangedListener.onVideoSizeChanged(this, width, height);
            }
        }
    }

    @Override
    public void onVideoStreamType(StreamPlayer player, int type) {
        if (mSurfaceView != null) {
            // TYPE_BACKGROUND pauses the display; every other type resumes it.
            mSurfaceView.pauseOrResume(type == StreamPlayer.TYPE_BACKGROUND);
        }
    }

    /**
     * Reported once per start, when the player's output has the first frame.
     */
    @Override
    public void onFirstFrame() {
        synchronized (lock) {
            if (firstFrameReported) {
                return;
            }
            // Set under the lock, so only one of several renderer threads gets past the check; the
            // listener is then called outside the lock.
            firstFrameReported = true;
        }
        SWLog.logInfo(TAG, "id:" + mId + ", first frame");
        if (mOnVideoSizeChangedListener != null) {
            mOnVideoSizeChangedListener.onPlayerEvent(this, EVENT_RENDERED_FIRST_FRAME);
        }
    }
}
