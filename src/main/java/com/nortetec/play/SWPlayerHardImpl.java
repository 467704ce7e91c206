/*
 * Runs hard decoding. Once the data source reports a resolution while the player is started,
 * startOutput creates a VideoRenderer and an AudioRenderer, points the video renderer at the
 * display's surface, and starts a daemon thread that moves encoded frames from the data source
 * into the video decoder. The inherited lock guards the renderer and thread fields. The input
 * thread copies those fields into locals on each pass, because stop may null them at any time.
 * stop clears started, detaches the fields under the lock, waits for the input thread, then stops
 * the renderers and lastly the data source.
 */
package com.nortetec.play;

import android.content.Context;

/**
 * Hard decode: MediaCodec decodes the phone's stream into the display's surface. The player feeds
 * VideoRenderer from the data source and starts both renderers once the data source knows the
 * stream formats. It owns its data source and closes it when replaced or released.
 */
public class SWPlayerHardImpl extends SWPlayerBaseImpl {
    /**
     * Created together with audioRenderer in startOutput and cleared together in stop, so the two
     * are either both set or both null.
     */
    private VideoRenderer videoRenderer;
    private AudioRenderer audioRenderer;
    /**
     * Non-null only while an input thread runs, which keeps startOutput from starting a second
     * one.
     */
    private Thread videoInputThread;

    /**
     * Pops encoded video frames and queues them into the video decoder while started.
     */
    private final Runnable videoInput = new Runnable() {
        @Override
        public void run() {
            // One buffer is reused for every frame, and a frame stays in it until queueInput
            // accepts it, so the next pop waits for that.
            DecoderInputBuffer buffer = new DecoderInputBuffer(null);
            while (started) {
                // The fields are copied into locals on each pass because stop may null them from
                // another thread; a missing source or renderer ends the thread.
                StreamPlayer source = mDataSource;
                VideoRenderer renderer = videoRenderer;
                if (source == null || renderer == null) {
                    break;
                }
                // Only a positive result from popVideoFrame queues the buffer; otherwise the loop
                // just checks started again.
                if (source.popVideoFrame(buffer, 20) > 0) {
                    // A frame the decoder has no free buffer for yet is offered again.
                    while (started && !renderer.queueInput(buffer)) {
                        Util.sleep(5);
                    }
                }
            }
        }
    };

    public SWPlayerHardImpl(Context context) {
        super(context, DECODE_TYPE_HARD, "SWPlayerHardImpl-j");
    }

    /**
     * Each renderer starts once its format is known; start does nothing for a started one.
     */
    @Override
    protected void startOutput() {
        // The renderers are built once per start and stop cycle, and later calls reuse them.
        if (videoRenderer == null) {
            videoRenderer = new VideoRenderer(this);
            videoRenderer.setStreamId(mId);
            audioRenderer = new AudioRenderer();
            audioRenderer.setStreamId(mId);
        }
        // The surface is set on every call so that a display attached since the last call is used;
        // with no display the renderer gets null.
        videoRenderer.setSurface(mSurfaceView != null ? mSurfaceView.getSurface() : null);
        // The input thread starts only when the video renderer's start returns 0, and only once;
        // audio is started on every call regardless.
        if (videoRenderer.start(mDataSource) == 0 && videoInputThread == null) {
            videoInputThread = new Thread(videoInput, "VideoInput-j");
            videoInputThread.setDaemon(true);
            videoInputThread.start();
        }
        audioRenderer.start(mDataSource);
    }

    @Override
    public void pause() {
        synchronized (lock) {
            // audioRenderer is always set whenever videoRenderer is, so one check covers both.
            if (videoRenderer != null) {
                videoRenderer.disableOutput();
                audioRenderer.disableOutput();
            }
            if (mSurfaceView != null) {
                mSurfaceView.pauseOrResume(true);
            }
        }
    }

    @Override
    public void resume() {
        synchronized (lock) {
            if (videoRenderer != null) {
                videoRenderer.enableOutput();
                // Audio output comes back only when Util.isAudioResume() allows it; otherwise it
                // stays off after a pause.
                if (Util.isAudioResume()) {
                    audioRenderer.enableOutput();
                }
            }
            if (mSurfaceView != null) {
                mSurfaceView.pauseOrResume(false);
            }
        }
    }

    @Override
    public void stop() {
        Thread input;
        VideoRenderer video;
        AudioRenderer audio;
        synchronized (lock) {
            // Clearing started first lets both loops of the input thread end, and nulling the
            // fields under the lock makes a later startOutput build new renderers.
            started = false;
            input = videoInputThread;
            video = videoRenderer;
            audio = audioRenderer;
            videoInputThread = null;
            videoRenderer = null;
            audioRenderer = null;
        }
        // Outside the lock: the decoders' threads may call onFirstFrame while they wind down.
        if (input != null) {
            try {
                // Joined before the renderers stop, so no queueInput reaches a stopped decoder; an
                // interrupt skips the wait and stopping carries on.
                input.join();
            } catch (InterruptedException e) {
                // nop
            }
        }
        if (video != null) {
            video.stop();
            audio.stop();
        }
        // The data source is stopped last, once the input thread has stopped reading from it.
        if (mDataSource != null) {
            mDataSource.stop();
        }
        SWLog.logInfo(TAG, "id:" + mId + ", stop");
    }

    /**
     * Passes the size to the display, starts the renderers whose format is now known, and reports
     * the size.
     */
    @Override
    public void onVideoStreamResolution(StreamPlayer player, int width, int height) {
        synchronized (lock) {
            if (mSurfaceView != null) {
                mSurfaceView.isVideoSizeChanged(width, height);
            }
            // Output starts only while the player is started; a resolution that arrives after stop
            // only updates the display.
            if (started) {
                startOutput();
            }
        }
        reportVideoSize(width, height);
    }
}
