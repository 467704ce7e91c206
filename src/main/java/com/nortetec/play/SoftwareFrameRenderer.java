/*
 * Uploads the latest RGBA picture into a 2D texture and draws it as a quad through
 * FormatRenderer's helpers. setFrame runs on the picture thread and hands over the buffer and size
 * under the object's monitor, marking the picture as changed. The GL-thread callback uploads only
 * a changed picture and otherwise redraws the same texture. After onDrawFrame drops the picture,
 * nothing more is drawn.
 */
package com.nortetec.play;

import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;

/**
 * Draws the pictures a soft-decode player hands it (RGBA, top row first). Called by SWDisplay as
 * FormatRenderer is: onSurfaceCreated per frame on the GL thread, onDrawFrame when let go.
 */
public class SoftwareFrameRenderer extends Renderer {
    /**
     * Writes each texel of the bound texture to the output unchanged.
     */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n"
                    + "varying vec2 vTexCoord;\n"
                    + "uniform sampler2D sTexture;\n"
                    + "void main() {\n"
                    + "  gl_FragColor = texture2D(sTexture, vTexCoord);\n"
                    + "}\n";

    private final int id;
    /**
     * The identity transform passed to drawQuad, so the quad is drawn untransformed.
     */
    private final float[] identity = new float[16];
    /**
     * Stays 0 until the first GL callback builds the program, since GL objects need the GL
     * thread's current context.
     */
    private int program = 0;
    private int texture = 0;
    private ByteBuffer picture;
    private int pictureWidth;
    private int pictureHeight;
    private boolean pictureChanged = false;

    SoftwareFrameRenderer(SWDisplay display, int id) {
        this.display = display;
        this.id = id;
        Matrix.setIdentityM(identity, 0);
    }

    /**
     * Keeps the picture for the next draw and asks the display to draw.
     */
    void setFrame(byte[] rgba, int width, int height) {
        synchronized (this) {
            // The array is wrapped, not copied, so the caller's bytes are what gets uploaded.
            picture = ByteBuffer.wrap(rgba);
            pictureWidth = width;
            pictureHeight = height;
            pictureChanged = true;
        }
        display.requestRender();
    }

    @Override
    protected void onSurfaceCreated() {
        if (program == 0) {
            program = FormatRenderer.buildProgram(FRAGMENT_SHADER);
            texture = FormatRenderer.createTexture(GLES20.GL_TEXTURE_2D);
        }
        int width;
        int height;
        synchronized (this) {
            // Nothing is drawn until a picture arrives, or once onDrawFrame has cleared it.
            if (picture == null) {
                return;
            }
            width = pictureWidth;
            height = pictureHeight;
            // Uploading only a new picture avoids a texture copy on every redraw.
            if (pictureChanged) {
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                        GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, picture);
                pictureChanged = false;
            }
        }
        // Drawn outside the monitor so that setFrame is not held up by the draw.
        FormatRenderer.drawQuad(program, GLES20.GL_TEXTURE_2D, texture, identity,
                FormatRenderer.isRotated(display, width, height), true);
    }

    @Override
    protected void onSurfaceChanged(int width, int height) {
        // The viewport covers the whole surface.
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    protected void onDrawFrame() {
        synchronized (this) {
            picture = null;
        }
        SWLog.logInfo("SoftwareFrameRenderer-j", "id:" + id + ", released");
    }
}
