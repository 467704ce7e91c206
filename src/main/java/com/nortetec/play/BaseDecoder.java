/*
 * Wraps an Android MediaCodec decoder for one stream. start creates, configures and starts the
 * codec from the format a subclass picks, then spawns a thread that runs outputLoop until codec
 * becomes null. Callers push compressed frames through queueInput while that thread drains decoded
 * buffers through decodeOutput into the subclass hooks. The stopping and failed flags gate both
 * paths, and one static ErrorListener receives the first error code and is then cleared. Before
 * Lollipop, buffers come from arrays cached after start; from Lollipop on, they come straight from
 * the codec.
 */
package com.nortetec.play;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.view.Surface;

import com.nortetec.play.log.ErrorInfo;
import com.nortetec.play.log.HandleUploadLog;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.List;

public abstract class BaseDecoder {

    /**
     * Static, so one listener serves every decoder instance; each error path nulls it after
     * reporting, so later errors anywhere go unreported until setErrorListener is called again.
     */
    private static ErrorListener errorListener;

    public interface ErrorListener {
        void onError(int errorCode, String errorMessage);
    }

    /**
     * Before Lollipop this reads the arrays filled by cacheBuffers, which stay null until start
     * has run.
     */
    protected ByteBuffer getInputBuffer(int index) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            return codec.getInputBuffer(index);

        } else {

            return inputBuffers[index];
        }
    }

    /**
     * Same split as getInputBuffer; the pre-Lollipop array is replaced by refreshOutputBuffers
     * when the codec reports that its output buffers changed.
     */
    protected ByteBuffer getOutputBuffer(int index) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            return codec.getOutputBuffer(index);

        } else {

            return outputBuffers[index];
        }
    }

    /**
     * Written by start and stop on the caller's thread and read by the output thread, whose loop
     * ends once this becomes null.
     */
    private MediaCodec codec = null;
    private MediaCodec.BufferInfo bufferInfo = null;
    private ByteBuffer[] inputBuffers = null;
    private ByteBuffer[] outputBuffers = null;
    private boolean stopping = false;
    /**
     * Set only by an error path that found a listener, and never cleared here, so a failed decoder
     * ignores start, queueInput and decodeOutput from then on.
     */
    private boolean failed = false;

    protected StreamPlayer player = null;
    protected int streamId = 0;
    /**
     * While false, decodeOutput releases each decoded buffer without rendering instead of passing
     * it to onOutputBuffer; start sets it true as its last step.
     */
    protected boolean outputEnabled = false;

    private void refreshOutputBuffers() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            outputBuffers = codec.getOutputBuffers();
        }
    }

    /**
     * Waits up to timeout microseconds for one output event, with a negative timeout meaning poll
     * without waiting, so decodeOutput(-5) dequeues with 0. Returns true after an unrendered
     * release, a format change or a buffer-set change, passes on onOutputBuffer's result, and
     * gives false for no output, other codes or a thrown exception.
     */
    protected boolean decodeOutput(long timeout) {
        if (codec==null || stopping || this.failed || Util.isHardDecodeError()) return false;

        try {

            // Test hook: simulate an output error on the video decoder (type 1)
            if (ErrorInfo.DECODE_RENDER_ABNORMAL == Util.sTestDecodeError && 1 == this.codecType) {
                Util.sTestDecodeError = -1;
                throw new Exception("test 100043");
            }

            int index = codec.dequeueOutputBuffer(bufferInfo, timeout < 0 ? 0 : timeout);

            if (index >= 0) {
                if (!outputEnabled && codec != null) {
                    // Release without rendering while output is disabled
                    codec.releaseOutputBuffer(index, false);
                    return true;
                }
                return onOutputBuffer(codec, bufferInfo, index);
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                onOutputFormatChanged(codec.getOutputFormat());
                return true;
            } else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                refreshOutputBuffers();
                return true;
            } else if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                return false;
            } else {
                return false;
            }
        } catch (Exception e) {
            // The error is reported as 100043 only if a listener is still set, and failed is
            // raised only in that same branch.
            ErrorListener listener = BaseDecoder.errorListener;
            if (listener!=null){
                SWLog.logException(e, "decodeErr: 100043, msg: ");
                listener.onError(ErrorInfo.DECODE_RENDER_ABNORMAL, e.getMessage());
                BaseDecoder.errorListener = null;
                failed = true;
            }
            return false;
        }
    }

    protected abstract MediaFormat2 selectFormat(StreamPlayer player);

    protected abstract void configureCodec(MediaCodec codec, MediaFormat2 format);

    protected void setSurface(Surface surface) {

    }

    protected abstract boolean onOutputBuffer(MediaCodec codec, MediaCodec.BufferInfo buffer, int index);

    /**
     * Runs on the thread started in start; each pass waits up to 10000 microseconds, so the loop
     * rechecks codec about every 10 ms and exits after stop nulls it.
     */
    Runnable outputLoop = new Runnable() {
        @Override
        public void run() {
            while (codec != null) {
                decodeOutput(10000);
            }
        }
    };

    protected abstract void onOutputFormatChanged(MediaFormat format);

    /**
     * Stays -1 until the constructor sets it; the simulated-error checks fire only for type 1.
     */
    private int codecType = -1;

    protected BaseDecoder(int type) {
        codecType = type;
    }

    private void cacheBuffers() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            inputBuffers = codec.getInputBuffers();
            outputBuffers = codec.getOutputBuffers();
        }
    }

    /**
     * Copies all of input.data into one free codec buffer and queues it. dequeueInputBuffer(0)
     * does not wait, so when no buffer is free the frame is dropped and false is returned. Data
     * larger than the buffer makes put throw, which is reported as 100042.
     */
    protected boolean queueInput(DecoderInputBuffer input) {
        if (codec==null || stopping || this.failed) return false;

        try {
            int index = codec.dequeueInputBuffer(0);
            if (index >= 0) {

                ByteBuffer buffer = getInputBuffer(index);
                ((Buffer) buffer).clear();
                buffer.put(input.data);
                ((Buffer) buffer).flip();

                // The codec receives the wall-clock time in milliseconds as the presentation
                // timestamp.
                final long timestamp = System.currentTimeMillis();
                codec.queueInputBuffer(index, 0, buffer.limit(), timestamp, 0);
                // Test hook: simulate an input error on the video decoder (type 1)
                if (ErrorInfo.DECODE_DECODING_ABNORMAL == Util.sTestDecodeError && 1 == this.codecType) {
                    Util.sTestDecodeError = -1;
                    throw new Exception("test 100042");
                }
                return true;
            } else {
                // Skip frame.
            }
        } catch (Exception e) {
            ErrorListener listener = errorListener;
            if (listener!=null) {
                SWLog.logException(e, "decodeErr: 100042, msg: ");
                listener.onError(ErrorInfo.DECODE_DECODING_ABNORMAL, e.getMessage());
                errorListener = null;
                failed = true;
            }
        }

        return false;
    }

    protected abstract String getLogTag();

    /**
     * Returns 0 without doing anything when already started, stopping or failed; -1 when no format
     * is chosen, a hardware decode error is flagged, or creation, configuration or start throws,
     * and then a created codec is released.
     */
    protected int start(StreamPlayer player) {
        if (codec != null || stopping || this.failed) return 0;
        this.player = player;

        MediaFormat2 format = selectFormat(player);
        if (format == null || Util.isHardDecodeError()) {
            return -1;
        }

        SWLog.logInfo(getLogTag(), "id:" + streamId + ", start"
                + ", MimeType:" + format.mimeType);

        try {
            Trace.begin("createDecoderByType:" + format.mimeType);
            codec = MediaCodec.createDecoderByType(format.mimeType);
            Trace.end();
            Trace.begin("configureCodec");
            try {
                // Errors here are reported as 100041 and rethrown, so the outer catch releases the
                // codec and returns -1.
                configureCodec(codec, format);
                // Test hook: simulate a configure error on the video decoder (type 1)
                if (ErrorInfo.DECODER_INIT_ABNORMAL == Util.sTestDecodeError && 1 == this.codecType) {
                    Util.sTestDecodeError = -1;
                    throw new Exception("test 100041");
                }
            } catch (Exception e) {
                ErrorListener listener = errorListener;
                if (listener!=null) {
                    SWLog.logException(e, "decodeErr: 100041, msg: ");
                    listener.onError(ErrorInfo.DECODER_INIT_ABNORMAL, e.getMessage());
                    errorListener = null;
                    failed = true;
                }
                throw e;
            }
            Trace.end();
            Trace.begin("startCodec");
            codec.start();

            new Thread(outputLoop).start();
            Trace.end();

            bufferInfo = new MediaCodec.BufferInfo();

            cacheBuffers();

            outputEnabled = true;
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            if (codec != null) {
                codec.release();
                codec = null;
            }
            return -1;
        }
    }

    /**
     * Throws whether or not JVM assertions are enabled, unlike an assert statement.
     */
    protected static void assertTrue(boolean condition) {
        if (!condition) {
            throw new AssertionError("Expected condition to be true");
        }
    }

    /**
     * stopping is raised first so queueInput and decodeOutput return at once; the 300 ms sleep
     * lets the output thread leave its 10 ms dequeue before stop and release. A stop error is
     * reported as 100044 without clearing the listener, and the codec is released all the same.
     */
    protected void stop() {
        if (codec != null) {
            SWLog.logMessage("meidaCode stop");
            stopping = true;
            try {
                Thread.sleep(300);
                codec.stop();
                codec.release();
            } catch (Exception e) {
                ErrorListener listener = errorListener;
                if(listener!=null) {
                    HandleUploadLog.getInstance().uploadErrorLog(1003, String.valueOf(ErrorInfo.DECODE_STOP_ABNORMAL), e.getMessage(), null);

                    listener.onError(ErrorInfo.DECODE_STOP_ABNORMAL, e.getMessage());
                }
                codec.release();
            }
            // Clearing stopping and codec together ends the output loop and lets a later start
            // create a new codec.
            stopping = false;
            codec = null;
            SWLog.logMessage("meidaCode stop end");
        }
        SWLog.logInfo(getLogTag(), "id:" + streamId + ", stop.");
    }

    /**
     * Replaces the listener shared by every decoder; null silences reports.
     */
    public static void setErrorListener(ErrorListener listener) {
        BaseDecoder.errorListener = listener;
    }

    protected void setStreamId(int id) {
        streamId = id;
    }

    protected void disableOutput() {
        outputEnabled = false;
    }

    protected void enableOutput() {
        outputEnabled = true;
    }

    /**
     * Sets one key per list entry in order, csd-0 for the first array and csd-1 for the second;
     * ByteBuffer.wrap shares each array rather than copying it, and an empty list sets nothing.
     */
    protected static void setCodecSpecificData(MediaFormat format, List<byte[]> list) {
        for (int i = 0; i < list.size(); ++i) {
            byte[] bytes = list.get(i);

            format.setByteBuffer("csd-" + i, ByteBuffer.wrap(bytes));
        }
    }
}
