/*
 * Runs soft decoding. startOutput starts one daemon thread that pops decoded pictures from the
 * SWDataSource and, unless paused, hands each one to the display's SoftwareFrameRenderer along
 * with the last size the resolution callback stored. pause and resume only flip a volatile flag
 * and tell the display, so pictures are still popped and then dropped while paused. stop clears
 * started, waits for the thread, then stops the data source.
 */
package com.nortetec.play;

import android.content.Context;

/**
 * Soft decode: the native session decodes the stream and the player hands its pictures to the
 * display's SoftwareFrameRenderer. It owns its data source and closes it when replaced or
 * released.
 */
public class SWPlayerSoftImpl extends SWPlayerBaseImpl {
    private Thread pictureThread;
    /**
     * Written by pause, resume and startOutput, and read by the picture thread without the lock.
     */
    private volatile boolean paused = false;
    /**
     * Set by onVideoStreamResolution and read by the picture thread for each draw.
     */
    private volatile int videoWidth = 0;
    private volatile int videoHeight = 0;

    /**
     * Pops decoded pictures while started and draws them unless paused.
     */
    private final Runnable pictureOutput = new Runnable() {
        @Override
        public void run() {
            DecoderInputBuffer buffer = new DecoderInputBuffer(null);
            while (started) {
                // Read again on each pass because the field may change; a null source ends the
                // thread.
                SWDataSource source = (SWDataSource) mDataSource;
                if (source == null) {
                    break;
                }
                // A popped picture is dropped while paused, or when the display is not an
                // SWDisplay drawing with a SoftwareFrameRenderer, so the queue keeps draining
                // either way.
                if (source.popPicture(buffer, 20) > 0 && !paused) {
                    SWVideoDisplay display = mSurfaceView;
                    if (display instanceof SWDisplay
                            && ((SWDisplay) display).getRenderer() instanceof SoftwareFrameRenderer) {
                        ((SoftwareFrameRenderer) ((SWDisplay) display).getRenderer()).setFrame(buffer.data, videoWidth, videoHeight);
                        // Called after every drawn picture, not only the first one.
                        onFirstFrame();
                    }
                }
            }
        }
    };

    public SWPlayerSoftImpl(Context context) {
        super(context, DECODE_TYPE_SOFT, "SWPlayerSoftImpl-j");
    }

    /**
     * Starts drawing the pictures.
     */
    @Override
    protected void startOutput() {
        // Clears any pause left from before, and starts a thread only if none is running.
        paused = false;
        if (pictureThread == null) {
            pictureThread = new Thread(pictureOutput, "PictureOutput-j");
            pictureThread.setDaemon(true);
            pictureThread.start();
        }
    }

    @Override
    public void pause() {
        paused = true;
        if (mSurfaceView != null) {
            mSurfaceView.pauseOrResume(true);
        }
    }

    @Override
    public void resume() {
        paused = false;
        if (mSurfaceView != null) {
            mSurfaceView.pauseOrResume(false);
        }
    }

    @Override
    public void stop() {
        Thread thread;
        synchronized (lock) {
            // The thread field is taken and cleared under the lock so the next startOutput makes a
            // fresh thread; the join waits for the loop to see started as false.
            started = false;
            thread = pictureThread;
            pictureThread = null;
        }
        if (thread != null) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                // nop
            }
        }
        // The data source stops only after the picture thread has ended.
        if (mDataSource != null) {
            mDataSource.stop();
        }
        SWLog.logInfo(TAG, "id:" + mId + ", stop");
    }

    /**
     * Keeps the picture size for drawing and reports a size change to the listener; PlayManager
     * zeroes the size at each start, so the first size after it always counts as a change.
     */
    @Override
    public void onVideoStreamResolution(StreamPlayer player, int width, int height) {
        videoWidth = width;
        videoHeight = height;
        if (mSurfaceView != null) {
            mSurfaceView.isVideoSizeChanged(width, height);
        }
        reportVideoSize(width, height);
    }
}
