/*
 * Renders decoded video with OpenGL ES 2.0 in a GLSurfaceView that acts as its own renderer and
 * draws only when asked. init picks a renderer by decode type. For hardware decode it also creates
 * a Surface backed by a SurfaceTexture, exposed through getSurface, and each new frame on that
 * texture requests a redraw. Each draw clears the screen, then calls the renderer and the data
 * source set through setKeyEventHandler. Touch and mouse events go to a TouchHandler together with
 * the current video size and portrait flag, and only one client may attach at a time under a
 * shared lock.
 */
package com.nortetec.play;

import android.content.Context;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.Surface;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class SWDisplay
        extends GLSurfaceView
        implements GLSurfaceView.Renderer, SWVideoDisplay {
    /**
     * Monitor that guards clientId and the data source and touch handler setup; it is also handed
     * to TouchHandler.
     */
    private byte[] lock = new byte[0];
    private SWDataSource dataSource;
    private TouchHandler touchHandler;
    private com.nortetec.play.Renderer renderer;
    private Surface surface;
    /**
     * Video size passed to the touch handler; it starts at 720x1280 until changed.
     */
    private final Point videoSize = new Point(720, 1280);
    /**
     * 0 means portrait is derived from the display size; see isPortrait.
     */
    private int orientation = 0;
    private int displayWidth = 0;
    private int displayHeight = 0;
    private int decodeType = 0;
    private int id = 0;
    /**
     * 0 means no client is attached.
     */
    private int clientId = 0;

    public SWDisplay(Context context) {
        this(context, null);
    }

    public SWDisplay(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
        setKeepScreenOn(true);
        HandlerThread handlerThread = new HandlerThread("test");
        handlerThread.start();
        setEGLContextClientVersion(2);
        setRenderer(this);
        // Frames are drawn only after requestRender, which the hardware path calls for each new
        // SurfaceTexture frame.
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    /**
     * With orientation 0, a 1080x1920 display is portrait and a 1920x1080 one is not. Before the
     * first onSurfaceChanged both sizes are 0, so orientation 0 gives false. Any other orientation
     * counts as portrait only when it is 1.
     */
    boolean isPortrait() {
        if (this.orientation == 0) {
            return this.displayWidth < this.displayHeight;
        } else {
            return this.orientation == 1;
        }
    }

    /**
     * Accepts only hardware decode, and only while no client holds the view. Attaching with client
     * id 0 returns true but leaves the view free.
     */
    @Override
    public boolean attach(int decodeType, int clientId) {
        if (decodeType != SWPlayer.DECODE_TYPE_HARD) {
            SWLog.logDebug("SWGLDisplay-j", "id:" + clientId + ", attach, not support this decode type:" + decodeType);
            return false;
        }
        synchronized (lock) {
            if (this.clientId != 0) {
                return false;
            }
            this.clientId = clientId;
            return true;
        }
    }

    /**
     * Only the attached client can detach; any other id returns false and changes nothing.
     */
    @Override
    public boolean detach(int clientId) {
        synchronized (lock) {
            if (this.clientId != clientId) {
                return false;
            }
            this.clientId = 0;
            return true;
        }
    }

    /**
     * When mouse mode is on and the handler consumes the event, stop here; otherwise the event is
     * treated as a touch.
     */
    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        if (Util.isUseMouse()
                && touchHandler != null
                && touchHandler.handleMouseEvent(event, videoSize, isPortrait())) {
            return true;
        }
        return onTouchEvent(event);
    }

    int getDisplayHeight() {
        return this.displayHeight;
    }

    int getDisplayWidth() {
        return this.displayWidth;
    }

    @Override
    public long getRef() {
        return 0L;
    }

    public com.nortetec.play.Renderer getRenderer() {
        return renderer;
    }

    @Override
    public Surface getSurface() {
        return surface;
    }

    /**
     * Creates a renderer only when none exists, so repeat calls keep the first one, although the
     * stored type and id change on every call. release clears the renderer, so a later init builds
     * a new one.
     */
    @Override
    public void init(int decodeType, int id) {
        this.decodeType = decodeType;
        this.id = id;
        if (renderer == null) {
            if (decodeType == SWPlayer.DECODE_TYPE_SOFT) {
                renderer = new SoftwareFrameRenderer(this, id);
            } else {
                final FormatRenderer formatRenderer = new FormatRenderer(this, id);
                renderer = formatRenderer;
                // Each decoded frame on this texture requests one redraw. getSurface returns null
                // in soft mode, because the surface is only created here.
                final SurfaceTexture surfaceTexture = formatRenderer.getSurfaceTexture();
                surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                    @Override
                    public void onFrameAvailable(SurfaceTexture s) {
                        requestRender();
                    }
                });
                surface = new Surface(surfaceTexture);
            }

            // If the GL surface was sized before init, the new renderer is told now; queueEvent
            // runs this on the GL thread, like the renderer calls made from onSurfaceChanged and
            // onDrawFrame.
            if (displayWidth != 0 && displayHeight != 0) {
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        renderer.onSurfaceChanged(displayWidth, displayHeight);
                    }
                });
            }
            SWLog.logInfo("SWGLDisplay-j", "id:" + this.id + ", init, vw:" + displayWidth + ", vh:" + displayHeight);
        }
    }

    /**
     * Stores the size and returns true only when it differs. With the 720x1280 default, a first
     * call with 720x1280 returns false and one with 1280x720 returns true.
     */
    @Override
    public boolean isVideoSizeChanged(int vw, int vh) {
        if (!videoSize.equals(vw, vh)) {
            videoSize.set(vw, vh);
            return true;
        }

        return false;
    }

    /**
     * Runs on the GL thread for each requested frame; the clear happens even when there is no
     * renderer or data source.
     */
    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        if (renderer != null) {
            renderer.onSurfaceCreated();
        }

        if (dataSource != null) {
            dataSource.collectVideoRenderer();
        }
    }

    /**
     * Records the display size that isPortrait and init read, and passes it to the renderer if one
     * exists.
     */
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        SWLog.logInfo("SWGLDisplay-j", "id:" + id + ", onSurfaceChanged, width:" + width + ", height:" + height);
        this.displayWidth = width;
        this.displayHeight = height;
        GLES20.glViewport(0, 0, width, height);
        if (renderer != null) {
            renderer.onSurfaceChanged(width, height);
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        SWLog.logInfo("SWGLDisplay-j", "id:" + id + ", onSurfaceCreated");
        GLES20.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (touchHandler != null) {
            return touchHandler.handleTouchEvent(event, videoSize, isPortrait());
        }
        return false;
    }

    @Override
    public void pauseOrResume(boolean paused) {

    }

    /**
     * Drops the touch handler, renderer and surface so a later init starts fresh; the attached
     * client id and data source are kept.
     */
    @Override
    public void release() {
        if (touchHandler != null) {
            touchHandler.release();
            touchHandler = null;
        }

        if (renderer != null) {
            renderer.onDrawFrame();
            renderer = null;
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
        SWLog.logInfo("SWGLDisplay-j", "id:" + id + ", release");
    }

    /**
     * Unlike isVideoSizeChanged, this sets the size without reporting whether it changed.
     */
    @Override
    public void resetVideoSize(int vw, int vh) {
        videoSize.set(vw, vh);
    }

    /**
     * Only an SWDataSource listener is taken, and it becomes both the per-frame data source and
     * the touch target. Any other listener is ignored, and the previous handler stays in place.
     */
    @Override
    public void setKeyEventHandler(TouchListener touchListener) {
        synchronized (lock) {
            if (touchListener instanceof SWDataSource) {
                dataSource = (SWDataSource) touchListener;
                touchHandler = new TouchHandler(dataSource, lock, touchListener, this);
            }
        }
    }

    @Override
    public void setOnScreenRotationChangedListener(SWViewDisplay.OnScreenRotationListener onScreenRotationListener) {

    }

    @Override
    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }
}
