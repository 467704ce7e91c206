/*
 * Declares what a player needs from a view: taking and freeing it by client id, its Surface or
 * ref, video sizing, pause state, orientation, and input and rotation listeners.
 */
package com.nortetec.play;

import android.view.Surface;

/**
 * A view a player renders one session into. One player (client id) holds it at a time.
 */
public interface SWVideoDisplay {
    /**
     * decodeType is one of SWPlayer's DECODE_TYPE values; false means the view refused the client,
     * as SWViewDisplay does for every type but soft.
     */
    boolean attach(int decodeType, int clientId);

    boolean detach(int clientId);

    long getRef();

    Surface getSurface();

    void init(int decodeType, int id);

    boolean isVideoSizeChanged(int vw, int vh);

    void pauseOrResume(boolean paused);

    void release();

    void resetVideoSize(int vw, int vh);

    void setKeyEventHandler(TouchListener touchListener);

    void setOnScreenRotationChangedListener(SWViewDisplay.OnScreenRotationListener onScreenRotationListener);

    void setOrientation(int orientation);
}
