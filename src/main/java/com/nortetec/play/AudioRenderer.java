/*
 * Decodes an audio stream with MediaCodec and plays the PCM output through an AudioTrack.
 * configureCodec builds an AAC decoder format and the track from the stream format. start launches
 * a thread that pulls frames from the player and feeds them to queueInput. Each decoded buffer
 * reaching onOutputBuffer is written to the shared audioTrack. The thread starts the track playing
 * and stops and flushes it on exit, but it only plays if audioTrack already exists when it begins
 * running; stop ends the thread before the base teardown and releases the track last.
 */
package com.nortetec.play;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;

import java.nio.ByteBuffer;

public class AudioRenderer extends BaseDecoder {

    private static final String TAG = "MediaCodecAudioRenderer-j";

    private AudioTrack audioTrack = null;
    private AudioTrackThread playbackThread = null;
    /**
     * Staging copy used only on the pre-Lollipop path, where each decoded buffer is copied into
     * its first bytes before the byte-array write.
     */
    private byte[] pcmBuffer = new byte[8192];

    protected AudioRenderer() {
        super(2);
    }

    /**
     * Writes the buffer to the AudioTrack in blocking mode.
     *
     * @param audioTrack The audioTrack.
     * @param buffer The output buffer.
     * @param sizeInBytes The size of the output in bytes.
     * @return The number of bytes written, or if there is an error a negative integer representing
     *     the error.
     */
    private int writeBuffer(AudioTrack audioTrack, ByteBuffer buffer, int sizeInBytes) {
        // WRITE_BLOCKING makes the caller wait until the track has taken every byte, so output
        // buffers are returned to the codec at the track's playback pace.
        return audioTrack.write(buffer, sizeInBytes, AudioTrack.WRITE_BLOCKING);
    }

    /**
     * Writes the bytes to the AudioTrack.
     *
     * @param audioTrack The audioTrack.
     * @param data The output data.
     * @param sizeInBytes The size of the output in bytes.
     * @return The number of bytes written, or if there is an error a negative integer representing
     *     the error.
     */
    private int writeBytes(AudioTrack audioTrack, byte[] data, int sizeInBytes) {
        return audioTrack.write(data, 0, sizeInBytes);
    }

    @Override
    protected MediaFormat2 selectFormat(StreamPlayer player) {
        return player.getAudioFormat();
    }

    @Override
    protected void configureCodec(MediaCodec codec, MediaFormat2 format) {
        // A second call cannot replace a track the playback thread may be using; a null codec or
        // format also stops here.
        if (audioTrack != null || codec == null || format == null) {
            SWLog.logDebug(TAG, "id:" + streamId + ", Conflict with existing AudioTrack.");
            return;
        }

        // The stream format carries the sample rate in its level field and the channel count in
        // its profile field, and both feed the decoder format and the AudioTrack alike.
        int samplerate = format.level;
        int channels = format.profile;

        SWLog.logInfo(TAG, "id:" + streamId + ", configureCodec, sampleRate:" + format.level + ", channelCount:" + format.profile);
        MediaFormat mediaFormat = MediaFormat.createAudioFormat(format.mimeType, samplerate, channels);
        // Input frames are declared as ADTS-framed AAC-LC, so the decoder reads the ADTS header on
        // each frame.
        mediaFormat.setInteger(MediaFormat.KEY_IS_ADTS, 1);
        mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        setCodecSpecificData(mediaFormat, format.csdBuffers);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // KEY_PRIORITY 0 requests realtime codec priority; the key exists only from Android M.
            mediaFormat.setInteger(MediaFormat.KEY_PRIORITY, 0);
        }
        if (codec != null) {
            // No output surface is given, so decoded PCM stays in the codec's output buffers for
            // onOutputBuffer to copy into the track.
            codec.configure(mediaFormat, null, null, 0);
        }

        // Only a count of exactly 2 selects stereo; any other count, such as 1 or 6, is played as
        // mono.
        int channelConfig = (channels == 2) ? AudioFormat.CHANNEL_OUT_STEREO
                : AudioFormat.CHANNEL_OUT_MONO;

        // 获取最小缓冲区大小
        int minBufferSize = AudioTrack.getMinBufferSize(samplerate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
        SWLog.logInfo(TAG, "id:" + streamId + ", AudioTrack.getMinBufferSize: " + minBufferSize);
        // The track is sized at the platform minimum; if construction throws
        // IllegalArgumentException the message is logged and audioTrack stays null, which makes
        // the playback thread return without playing.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                audioTrack = new AudioTrack.Builder()
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .setLegacyStreamType(AudioManager.STREAM_MUSIC) // 设置音频流类型
                                .build())
                        .setAudioFormat(new AudioFormat.Builder()
                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                .setSampleRate(samplerate)
                                .setChannelMask(channelConfig)
                                .build())
                        .setTransferMode(AudioTrack.MODE_STREAM)
                        .setBufferSizeInBytes(minBufferSize)
                        .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
                        .build();
            } else {
                audioTrack = new AudioTrack(
                        AudioManager.STREAM_MUSIC, // 音频流类型
                        samplerate,                // 采样率
                        channelConfig,             // 通道配置
                        AudioFormat.ENCODING_PCM_16BIT, // 音频格式
                        minBufferSize,             // 缓冲区大小
                        AudioTrack.MODE_STREAM     // 播放模式
                );
            }
        } catch (IllegalArgumentException e) {
            SWLog.logInfo(TAG, e.getMessage());
        }

    }

    @Override
    protected void onOutputFormatChanged(MediaFormat format) {
        // nop
    }

    @Override
    protected boolean onOutputBuffer(MediaCodec codec, MediaCodec.BufferInfo info, int index) {
        // A null buffer skips the write, but the index is still released below.
        ByteBuffer decodedOutputBuffer = getOutputBuffer(index);
        if (decodedOutputBuffer != null) {

            // Narrowing position and limit to the region in info makes remaining() equal
            // info.size; for example offset 0 and size 4096 give 4096 bytes to write.
            decodedOutputBuffer.position(info.offset);
            decodedOutputBuffer.limit(info.offset + info.size);

            // Without a track the decoded data is dropped, yet the buffer still goes back to the
            // codec.
            if (audioTrack != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    writeBuffer(audioTrack, decodedOutputBuffer, decodedOutputBuffer.remaining());
                } else {
                    int size = decodedOutputBuffer.remaining();
                    int position = decodedOutputBuffer.position();
                    decodedOutputBuffer.get(pcmBuffer, 0, size);
                    decodedOutputBuffer.position(position);
                    writeBytes(audioTrack, pcmBuffer, size);
                }
            }
        }

        Trace.beginSection("releaseOutputBuffer");
        // Released with render false because audio has no surface; without this release the codec
        // would run out of output buffers and decoding would stall.
        codec.releaseOutputBuffer(index, false);
        Trace.endSection();

        return true;
    }

    @Override
    protected int start(StreamPlayer player) {
        // The feeding thread is created only when the base start returns 0, while outputEnabled is
        // refreshed from Util.isAudioResume() whatever the result.
        int result = super.start(player);
        if (0 == result) {
            playbackThread = new AudioTrackThread("AudioTrackThread-j");
            playbackThread.start();
        }
        outputEnabled = Util.isAudioResume();
        return result;
    }

    @Override
    protected String getLogTag() {
        return TAG;
    }


    @Override
    protected void stop() {

        // The thread is stopped first, waiting up to 2 seconds, because its loop calls queueInput
        // and it stops and flushes audioTrack on exit; the track is released only after
        // super.stop.
        if (playbackThread != null) {
            playbackThread.stopThread();
            playbackThread = null;
        }

        super.stop();

        if (audioTrack != null) {
            audioTrack.release();
            audioTrack = null;
        }
    }


    /**
     * Feeds compressed frames from the player into the decoder and owns the track's play and stop
     * calls.
     */
    private class AudioTrackThread extends Thread {

        /**
         * Volatile so the false written by stopThread on another thread is seen at the loop's next
         * check.
         */
        private volatile boolean running;

        public AudioTrackThread(String name) {
            super(name);
            running = true;
        }

        public void stopThread() {
            running = false;

            try {
                join(2000);
            } catch (InterruptedException e) {
                // nop
            }
        }

        @Override
        public void run() {
            SWLog.logInfo(TAG, "id:" + streamId + ", AudioTrackThread");
            // Both checks return before play, so no frames are pulled or queued when the track is
            // missing or uninitialized.
            if (audioTrack == null) {
                SWLog.logDebug(TAG, "id:" + streamId + ", Conflict without AudioTrack.");
                return;
            }
            if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
                SWLog.logDebug(TAG, "id:" + streamId + ", Initialization of audio track failed.");
                return;
            }

            SWLog.logInfo(TAG, "id:" + streamId + ", AudioTrack.play.");
            try {
                audioTrack.play();
                // Any exception from play or from this state check ends the thread before the loop
                // starts.
                BaseDecoder.assertTrue(audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING);
            } catch (Exception e) {
                SWLog.logDebug(TAG, "id:" + streamId + ", AudioTrack.play failed: " + e.toString());
                return;
            }

            boolean joinInput;
            StreamPlayer joinPlayer = player;

            // joinCache holds a frame that queueInput refused, so it is retried on the next pass
            // instead of popping a new one.
            DecoderInputBuffer joinCache = new DecoderInputBuffer(null);
            DecoderInputBuffer joinBuffer = new DecoderInputBuffer(null);
            try {
                while (running) {
                    boolean idle = false;
                    if (joinCache.haveData()) {
                        joinBuffer.copyFrom(joinCache);
                        joinCache.reset();
                        joinInput = true;
                    } else {
                        // A result above 0 means popAudioFrame filled joinBuffer with a frame.
                        joinInput = 0 < joinPlayer.popAudioFrame(joinBuffer, 20);
                    }

                    // When outputEnabled is false a popped frame is dropped and idle stays false,
                    // so the loop goes straight to the next pop.
                    if (outputEnabled) {
                        // A frame taken while Util.isHardDecodeError() is true is dropped rather
                        // than cached, and the pass counts as idle.
                        if (joinInput && !Util.isHardDecodeError()) {
                            if (queueInput(joinBuffer)) {
                                idle = false;
                            } else {
                                // Keep the frame for the next round.
                                joinCache.copyFrom(joinBuffer);
                                idle = true;
                            }
                        } else {
                            idle = true;
                        }
                    }

                    // Sleeping 5 ms only on idle passes keeps a refused or missing frame from
                    // spinning the loop.
                    if (idle) {
                        try {
                            Thread.sleep(5);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                SWLog.logDebug(TAG, "id:" + streamId + ", AudioTrack running failed: " + e.toString());
            }

            // Reached after a normal stop or after an exception in the loop, so the track is
            // stopped and flushed in both cases; releasing it is left to stop().
            SWLog.logInfo(TAG, "id:" + streamId + ", AudioTrack.stop.");
            try {
                audioTrack.stop();
                audioTrack.flush();
            } catch (Exception e) {
                SWLog.logDebug(TAG, "id:" + streamId + ", AudioTrack.stop failed: " + e.toString());
            }

        }

    }


}
