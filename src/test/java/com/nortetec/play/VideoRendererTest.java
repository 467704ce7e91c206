/*
 * Checks that an injected decode error fails only one VideoRenderer start. With
 * Util.sTestDecodeError set, the first start on the AVC source returns -1, the next returns 0, and
 * the renderer then accepts an input buffer.
 */
package com.nortetec.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The hard player's video decoder on Robolectric's MediaCodec, with the SDK's own error hooks.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoRendererTest {

    @Test
    public void configureErrorFailsTheStartAndALaterStartDecodes() {
        System.loadLibrary("mci");
        StreamPlayer source = new StreamPlayer();
        source.setVideoFormat(MediaFormat2.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 720, 1280, 30, null));
        VideoRenderer renderer = new VideoRenderer(null);
        BaseDecoder.setErrorListener(null);
        Util.sTestDecodeError = 100041;
        try {
            assertEquals(-1, renderer.start(source));
            assertEquals(0, renderer.start(source));
            assertTrue(renderer.queueInput(new DecoderInputBuffer(new byte[16])));
        } finally {
            // The error hook is static, so it goes back to -1 and the renderer is stopped even
            // when an assertion fails, and later tests see no injected error.
            Util.sTestDecodeError = -1;
            renderer.stop();
        }
    }
}
