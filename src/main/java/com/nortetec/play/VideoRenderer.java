/*
 * Decodes a video stream with MediaCodec straight onto the Surface given to setSurface;
 * configureCodec hands that surface to the codec, so setSurface has to run before configuration.
 * For each decoded buffer, onOutputBuffer passes the buffer's output format to the display's
 * renderer when that renderer is a FormatRenderer. It then renders the frame at once, reports a
 * decode time to the player and notifies the controller on the very first frame.
 */
package com.nortetec.play;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.view.Surface;

import com.nortetec.play.net.ErrorState;

import java.util.LinkedList;

public class VideoRenderer extends BaseDecoder {

    private static final String VTAG = "MediaCodecVideoRenderer-j";

    private PlaybackController controller;
    private LinkedList<Object> frameInfoQueue = new LinkedList<>();

    private Surface outputSurface = null;

    /**
     * Cleared on the first rendered frame, so controller.onFirstFrame runs once per renderer
     * instance.
     */
    private boolean firstFrame = true;

    VideoRenderer(PlaybackController controller) {
        super(1);
        this.controller = controller;
    }

    /**
     * Returns -1 for one specific Build.MODEL, which makes configureCodec leave KEY_MAX_INPUT_SIZE
     * unset. For 1280x720 it gives 80*45*256*3/4 = 691200 bytes.
     */
    private static int computeMaxInputSize(int width, int height) {
        if ("BRAVIA 4K 2015".equals(Build.MODEL)) {
            return -1;
        }
        // YUV 4:2:0 size of the 16x16-aligned frame, assuming 2:1 compression.
        return Util.ceilDivide(width, 16) * Util.ceilDivide(height, 16) * 16 * 16 * 3 / 4;
    }

    private void releaseFrameAt(MediaCodec codec, int index, long presentationTimeUs, long releaseTimeNs) {
        Trace.beginSection("releaseOutputBuffer");
        // This overload renders when the system clock reaches the given nanosecond time; the
        // caller passes System.nanoTime(), so the frame is shown as soon as possible.
        codec.releaseOutputBuffer(index, releaseTimeNs);
        Trace.endSection();
    }

    private void releaseFrame(MediaCodec codec, int index, long presentationTimeUs) {
        Trace.beginSection("releaseOutputBuffer");
        codec.releaseOutputBuffer(index, true);
        Trace.endSection();
    }

    @Override
    protected MediaFormat2 selectFormat(StreamPlayer player) {
        return player.getVideoFormat();
    }


    @Override
    protected void configureCodec(MediaCodec codec, MediaFormat2 format) {
        if (format == null) {
            SWLog.logDebug(VTAG, "id:" + streamId + ", configureCodec format is null");
            return;
        }
        SWLog.logInfo(VTAG, "id:" + streamId + ", configureCodec, width:" + format.width + ", height:" + format.height);

        MediaFormat mediaFormat = MediaFormat.createVideoFormat(format.mimeType, format.width, format.height);
        setCodecSpecificData(mediaFormat, format.csdBuffers);
        int maxInputSize = computeMaxInputSize(format.width, format.height);
        if (maxInputSize > 0) {
            mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, maxInputSize);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mediaFormat.setInteger(MediaFormat.KEY_PRIORITY, 0);
        }
        if (codec != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                try {
                    // The codec name is available from API 18; any failure here is ignored so
                    // configuration goes ahead.
                    ErrorState.setOmxMode(codec.getName());
                } catch (Exception e) {
                    // nop
                }
            }
            // If setSurface has not run, outputSurface is null and the codec yields ByteBuffer
            // output instead of rendering.
            codec.configure(mediaFormat, outputSurface, null, 0);
        }

    }

    @Override
    protected void onOutputFormatChanged(MediaFormat format) {
    }

    @Override
    protected void setSurface(Surface surface) {
        this.outputSurface = surface;
    }

    @Override
    protected boolean onOutputBuffer(MediaCodec codec, MediaCodec.BufferInfo info, int index) {
        MediaFormat outputFormat = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The per-index format needs API 21; older versions read the codec's current output
            // format.
            outputFormat = codec.getOutputFormat(index);
        } else {
            outputFormat = codec.getOutputFormat();
        }
        // Pass the output format to the display's renderer
        if (controller != null) {
            // The format is forwarded only when the controller's view is an SWDisplay whose
            // renderer is a FormatRenderer.
            if (controller.getmSurfaceView() instanceof SWDisplay && outputFormat != null) {
                Renderer renderer = ((SWDisplay) controller.getmSurfaceView()).getRenderer();
                if (renderer instanceof FormatRenderer) {
                    ((FormatRenderer) renderer).setOutputFormat(outputFormat);
                }
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            long presentationTimeUs = 0;
            long frameTime = System.nanoTime();

            // Display the frame at the specified time (which may be now)
            releaseFrameAt(codec, index, presentationTimeUs, frameTime);
        } else {
            // Display the frame immediately
            releaseFrame(codec, index, 0);
        }

        // Subtracts the buffer's presentation time from wall-clock milliseconds and reports the
        // difference, cast to int, as the decode time.
        int decodeTimeMs = (int) (System.currentTimeMillis() - info.presentationTimeUs);
        player.collectDecodeTime(decodeTimeMs);
        Util.setIsFirstVideoReceive(true);

        if (firstFrame) {
            firstFrame = false;
            controller.onFirstFrame();
        }

        return true;
    }

    @Override
    protected String getLogTag() {
        return VTAG;
    }

}
