/*
 * Immutable description of one media stream: its mime type, frame size, profile, level and
 * codec-specific data buffers. Two static factories call the single constructor and set the fields
 * the other kind of stream would use to -1.
 */
package com.nortetec.play;

import java.util.Collections;
import java.util.List;

public class MediaFormat2 {
    public final int width;
    public final int height;

    public final String mimeType;
    public final int profile;
    public final int level;
    public final List<byte[]> csdBuffers;

    public MediaFormat2(String mimeType, int width, int height, float frameRate, int audioProfile, int channelCount, int sampleRate, List<byte[]> csdBuffers) {
        this.mimeType = mimeType;
        this.width = width;
        this.height = height;
        this.profile = audioProfile;
        this.level = channelCount;
        // A null list becomes the shared empty list, so csdBuffers is never null. A non-null list
        // is stored by reference, so later changes to it show through.
        this.csdBuffers = csdBuffers == null ? Collections.<byte[]>emptyList() : csdBuffers;
    }


    public static MediaFormat2 createVideoFormat(String mimeType, int width, int height, float vcdfps, List<byte[]> csdBuffers) {
        // The audio arguments are -1 here, so a video format ends up with profile and level both
        // -1.
        return new MediaFormat2(mimeType, width, height,vcdfps , -1, -1, -1, csdBuffers);
    }

    public static MediaFormat2 createAudioFormat(String mimeType, int profile, int channelCount, int sampleRate, List<byte[]> csdBuffers) {
        return new MediaFormat2(mimeType, -1, -1, -1, profile, channelCount, sampleRate, csdBuffers);
    }

}
