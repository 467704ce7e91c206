/*
 * Abstract drawing callbacks for surface creation, resize and each frame, plus shared display
 * state.
 */
package com.nortetec.play;

public abstract class Renderer {
    protected int displayFlags = 0;
    protected SWDisplay display;

    protected abstract void onSurfaceCreated();

    protected abstract void onSurfaceChanged(int width, int height);

    protected abstract void onDrawFrame();
}
