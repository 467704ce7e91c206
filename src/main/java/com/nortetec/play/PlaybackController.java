/*
 * SWPlayerBaseImpl implements it, returning its attached display and sending
 * EVENT_RENDERED_FIRST_FRAME only for the first call after each start.
 */
package com.nortetec.play;

/**
 * What a video renderer needs from the player that drives it: the display it renders to, and a
 * way to say that the first frame was rendered. The player reports that once per start to its
 * listener as onPlayerEvent(player, EVENT_RENDERED_FIRST_FRAME).
 */
public interface PlaybackController {
    int EVENT_RENDERED_FIRST_FRAME = 1;

    SWVideoDisplay getmSurfaceView();

    void onFirstFrame();
}
