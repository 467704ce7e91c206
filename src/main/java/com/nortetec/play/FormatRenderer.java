/*
 * Shows hardware-decoded video with OpenGL ES 2.0. The decoder writes into a SurfaceTexture, and
 * each draw latches the newest frame into an external OES texture and paints it over the whole
 * viewport. The program, the texture and the attachment are made on the first draw, because they
 * need the GL thread. setOutputFormat records the decoded size from the decoder's side, and
 * isRotated combines it with the display's orientation to choose plain or quarter-turned texture
 * corners. The static helpers are package-visible, so other renderers can reuse the program,
 * texture and quad code.
 */
package com.nortetec.play;

import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Build;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws what the hardware decoder renders into its SurfaceTexture. SWDisplay calls
 * onSurfaceCreated on the GL thread for every frame it draws, onSurfaceChanged with the surface
 * size, and onDrawFrame once when it lets the renderer go.
 */
public class FormatRenderer extends Renderer {
    /**
     * Positions pass through unchanged; texture coordinates go through uTexMatrix, the
     * SurfaceTexture's transform, so the decoder's crop and orientation apply.
     */
    private static final String VERTEX_SHADER =
            "attribute vec4 aPosition;\n"
                    + "attribute vec4 aTexCoord;\n"
                    + "uniform mat4 uTexMatrix;\n"
                    + "varying vec2 vTexCoord;\n"
                    + "void main() {\n"
                    + "  gl_Position = aPosition;\n"
                    + "  vTexCoord = (uTexMatrix * aTexCoord).xy;\n"
                    + "}\n";
    /**
     * The external sampler is needed because a SurfaceTexture frame is an external image that a
     * plain sampler2D cannot read.
     */
    private static final String OES_FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n"
                    + "precision mediump float;\n"
                    + "varying vec2 vTexCoord;\n"
                    + "uniform samplerExternalOES sTexture;\n"
                    + "void main() {\n"
                    + "  gl_FragColor = texture2D(sTexture, vTexCoord);\n"
                    + "}\n";
    /**
     * A clip-space quad covering the viewport, in triangle-strip order bottom-left, bottom-right,
     * top-left, top-right, which matches the order of the corner arrays.
     */
    private static final float[] POSITIONS = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    /**
     * Texture corners for the quad's bottom-left, bottom-right, top-left and top-right, with the
     * texture's t axis pointing up. The rotated set shows a portrait phone in a landscape view
     * the way TouchHandler maps touches onto it.
     */
    private static final float[] TEX_COORDS = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};
    /**
     * Against the same positions, texture t follows screen x and texture s follows screen y. The
     * quad's bottom-left shows (0,1) and its top-left shows (1,1), so the picture's top edge runs
     * along the view's left side.
     */
    private static final float[] TEX_COORDS_ROTATED = {0f, 1f, 0f, 0f, 1f, 1f, 1f, 0f};

    private final int id;
    private final SurfaceTexture surfaceTexture;
    /**
     * Reused for every frame; it is refilled from the SurfaceTexture after each updateTexImage.
     */
    private final float[] texMatrix = new float[16];
    /**
     * 0 means the GL objects have not been made yet; the first onSurfaceCreated sets it.
     */
    private int program = 0;
    private int texture = 0;
    /**
     * Volatile because setOutputFormat writes these on the decoder's side while the GL thread
     * reads them in onSurfaceCreated.
     */
    private volatile int videoWidth = 0;
    private volatile int videoHeight = 0;

    FormatRenderer(SWDisplay display, int id) {
        this.display = display;
        this.id = id;
        // Made without a GL texture: the texture is made and attached on the GL thread with the
        // first frame. Before Android O it is created with texture 0 and detached there first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            surfaceTexture = new SurfaceTexture(false);
        } else {
            surfaceTexture = new SurfaceTexture(0);
        }
    }

    SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    /**
     * The decoder's output format; its size tells whether the phone's picture is portrait.
     */
    void setOutputFormat(MediaFormat format) {
        int width = format.getInteger(MediaFormat.KEY_WIDTH);
        int height = format.getInteger(MediaFormat.KEY_HEIGHT);
        // A repeat of the same size changes nothing and logs nothing.
        if (width != videoWidth || height != videoHeight) {
            videoWidth = width;
            videoHeight = height;
            SWLog.logInfo("FormatRenderer-j", "id:" + id + ", output format " + width + "x" + height);
        }
    }

    @Override
    protected void onSurfaceCreated() {
        // Runs once, on the GL thread, because the program, texture and attachment must belong to
        // that thread's context.
        if (program == 0) {
            program = buildProgram(OES_FRAGMENT_SHADER);
            texture = createTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
            // The pre-O SurfaceTexture holds texture 0 from its constructor, so it is detached
            // here and the attach below finds it free.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                surfaceTexture.detachFromGLContext();
            }
            surfaceTexture.attachToGLContext(texture);
        }
        // Latches the newest decoded frame into the texture; the matrix read next belongs to that
        // same frame.
        surfaceTexture.updateTexImage();
        surfaceTexture.getTransformMatrix(texMatrix);
        drawQuad(program, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture, texMatrix,
                isRotated(display, videoWidth, videoHeight), false);
    }

    @Override
    protected void onSurfaceChanged(int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    protected void onDrawFrame() {
        // After this the decoder's surface is gone, so this renderer cannot draw again.
        surfaceTexture.release();
    }

    /**
     * A portrait picture in a landscape view is drawn turned, as TouchHandler expects.
     */
    static boolean isRotated(SWDisplay display, int videoWidth, int videoHeight) {
        // For example, 720x1280 in a view whose isPortrait() is false gives true, and 1280x720
        // gives false. Width 0, meaning no format yet, gives false, and a square picture counts as
        // portrait.
        return videoWidth > 0 && videoWidth <= videoHeight && !display.isPortrait();
    }

    /**
     * Linear filtering with edges clamped; the new texture is left bound to target when this
     * returns.
     */
    static int createTexture(int target) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(target, textures[0]);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return textures[0];
    }

    /**
     * Every program shares VERTEX_SHADER, so a fragment shader used here must read vTexCoord and a
     * sTexture sampler.
     */
    static int buildProgram(String fragmentShader) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compileShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader));
        GLES20.glLinkProgram(program);
        return program;
    }

    private static int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    /**
     * Draws the texture over the whole viewport. flipY is for pictures stored top row first.
     */
    static void drawQuad(int program, int target, int texture, float[] texMatrix, boolean rotated, boolean flipY) {
        // Cloned so that the flip below never alters the shared static arrays.
        float[] corners = (rotated ? TEX_COORDS_ROTATED : TEX_COORDS).clone();
        if (flipY) {
            // The odd indices hold t, so each t becomes 1 - t: TEX_COORDS turns into {0,1, 1,1,
            // 0,0, 1,0}.
            for (int i = 1; i < corners.length; i += 2) {
                corners[i] = 1f - corners[i];
            }
        }
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(target, texture);
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, floats(POSITIONS));
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 0, floats(corners));
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, texMatrix, 0);
        // Sampler unit 0, matching the glActiveTexture(GL_TEXTURE0) above.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "sTexture"), 0);
        // Four strip vertices make two triangles that cover the viewport.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(texCoord);
    }

    private static FloatBuffer floats(float[] values) {
        // A direct buffer in native order, as GL reads it outside the Java heap, at 4 bytes per
        // float; position 0 lets GL read from the start.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
