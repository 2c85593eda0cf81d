/*
 * Draws bitmaps as a full-screen textured quad with OpenGL ES 2.0 onto an EGL surface that a
 * subclass creates, optionally setting a presentation time on each frame before swapping.
 * Construction with a non-null Surface runs initGl, which makes the EGL display, context and
 * surface current, then creates the program, vertex buffers, shaders, textures and attribute
 * handles. That order matters, since each step needs the previous one. Subclasses supply the
 * texture count and target, shader sources and config attributes, and the surface itself. All GL
 * calls need this context current on the calling thread. makeCurrent rebinds it, and release tears
 * everything down.
 */
package co.garlador.garlador;

import android.graphics.Bitmap;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.view.Surface;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Class capable of taking bitmaps, converting them to textures and rendering them on an {@link
 * EGLSurface}.
 */
@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
abstract class EglRenderer {

    /**
     * Two triangles from the four corners: 0,1,2 is top-left, bottom-left, bottom-right, and 0,2,3
     * is top-left, bottom-right, top-right.
     */
    private static final short[] DRAW_ORDER = { 0, 1, 2, 0, 2, 3 };

    /**
     * Clip-space corners spanning the whole viewport, counterclockwise from top-left.
     */
    private static final float[] VERTEX_COORDS = {
            // X, Y, Z
            -1.0f,  1.0f, 0.0f,
            -1.0f, -1.0f, 0.0f,
            1.0f, -1.0f, 0.0f,
            1.0f,  1.0f, 0.0f
    };

    /**
     * V is 0 at the top vertices, and GLUtils.texImage2D places the bitmap's first row at t=0, so
     * the bitmap appears upright.
     */
    private static final float[] TEXTURE_COORDS = {
            // U, V
            0.f, 0.f,
            0.f, 1.f,
            1.f, 1.f,
            1.f, 0.f,
    };

    /**
     * Set to 0 when linking fails, which makes initHandles throw.
     */
    private int program;
    private int positionHandle;
    private FloatBuffer vertexBuffer;
    private int textureCoordHandle;
    private FloatBuffer textureCoordBuffer;
    private ShortBuffer drawOrderBuffer;
    private int textureHandle;
    /**
     * Index 0 is the texture that is drawn. uploadBitmap with current=false writes to index 1,
     * which needs a texture count of at least 2.
     */
    private int[] textureIds;

    /**
     * The EGL fields start as the EGL "no object" constants, so release() before any init skips
     * the EGL teardown.
     */
    private EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    private EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;

    private Surface surface;

    /**
     * With a null surface no GL state is created, and initGl is left for later.
     */
    EglRenderer(Surface surface) {
        if (surface != null) {
            this.surface = surface;
            initGl();
        }
    }

    /**
     * Initialize GL to be able to use textures and draw bitmaps.
     */
    void initGl() {
        // Sized first, so initTextures has an array to fill with generated names.
        textureIds = new int[getTextureCount()];

        // EGL goes first because glCreateProgram and every later GL call need a current context.
        initEgl();
        program = GLES20.glCreateProgram();
        checkGlError("glCreateProgram");

        initBuffers();
        initShaders();
        initTextures();
        initHandles();
    }

    /**
     * Initialize EGL
     */
    private void initEgl() {
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (eglDisplay == EGL14.EGL_NO_DISPLAY) {
            throw new RuntimeException("unable to get EGL14 display");
        }

        // eglInitialize writes the major version to index 0 and the minor version to index 1.
        int[] version = new int[2];
        if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
            eglDisplay = null;
            throw new RuntimeException("unable to initialize EGL14");
        }

        int[] attribList = getEglConfigAttribs();
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        // Asks for at most one config, and the first one returned is used for both the context and
        // the surface.
        if (!EGL14.eglChooseConfig(
                eglDisplay, attribList, 0, configs, 0, configs.length, numConfigs, 0)) {
            throw new RuntimeException("unable to find RGB888+recordable ES2 EGL config");
        }

        // Configure context for OpenGL ES 2.0.
        int[] attrib_list = {
                EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                EGL14.EGL_NONE
        };
        // The client version 2 context matches the GLES20 calls used throughout.
        eglContext = EGL14.eglCreateContext(
                eglDisplay, configs[0], EGL14.EGL_NO_CONTEXT, attrib_list, 0);
        checkEglError("eglCreateContext");
        if (eglContext == null) {
            throw new RuntimeException("null context");
        }

        // The subclass must store its surface through setEglSurface during this call. The null
        // check after it relies on that.
        createEglSurface(configs[0]);
        if (eglSurface == null) {
            throw new RuntimeException("surface was null");
        }

        // Make the EGL context and surface current.
        EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
        checkEglError("eglMakeCurrent");
    }

    /**
     * Rebinds the context and surface, for callers on another thread or after a different context
     * was made current.
     */
    public void makeCurrent() {
        EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
        checkEglError("eglMakeCurrent");
    }

    /**
     * Draw the provided {@link android.graphics.Bitmap} to the EGL surface with the given
     * timestamp.
     * @param bitmap bitmap to be drawn
     * @param timestamp timestamp to send the bitmap with
     * @return false if setting the timestamp or swapping buffers failed
     */
    private boolean drawBitmapWithMatrix(Bitmap bitmap, long timestamp,
                                      int matrixHandle, float[] stMatrix) {
        GLES20.glUseProgram(getProgram());
        checkGlError("draw - glUseProgram");
        // Set frame texture to the currently bound texture
        if (bitmap != null) {
            uploadBitmap(bitmap, true);
        }

        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        checkGlError("Draw bitmap - glClear");

        GLES20.glEnableVertexAttribArray(getPositionHandle());
        checkGlError("Draw bitmap - glEnableVertexAttribArray - positionHandle");
        // A stride of 12 bytes means 3 floats of 4 bytes per vertex.
        GLES20.glVertexAttribPointer(getPositionHandle(),3, GLES20.GL_FLOAT, false, 12,
                getVertexBuffer());
        checkGlError("glVertexAttribPointer - positionHandle");

        GLES20.glEnableVertexAttribArray(getTextureCoordHandle());
        checkGlError("glEnableVertexAttribArray - textureCoordinateHandle");
        // A stride of 0 means the two floats per vertex are tightly packed.
        GLES20.glVertexAttribPointer(getTextureCoordHandle(), 2, GLES20.GL_FLOAT, false, 0,
                getTextureCoordBuffer());
        checkGlError("glVertexAttribPointer - textureCoordinateHandle");

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        checkGlError("glActiveTexture");
        // Setting the sampler to 0 ties it to GL_TEXTURE0, which was just made active.
        GLES20.glUniform1i(getTextureHandle(), 0);
        checkGlError("glUniform1i");

        // drawBitmap passes -1 and null, so the matrix uniform is set only by callers that pass a
        // real handle and matrix.
        if (matrixHandle != -1 && stMatrix != null) {
            GLES20.glUniformMatrix4fv(matrixHandle, 1, false, stMatrix, 0);
            checkGlError("glUniformMatrix4fv - stMatrix");
        }

        boolean success = drawTextureAndSwap(timestamp);

        GLES20.glDisableVertexAttribArray(getPositionHandle());
        checkGlError("glDisableVertexAttribArray - positionHandle");
        GLES20.glDisableVertexAttribArray(getTextureCoordHandle());
        checkGlError("glDisableVertexAttribArray - textureCoordinateHandle");

        return success;
    }

    boolean drawBitmap(Bitmap bitmap, long timestamp) {
        return drawBitmapWithMatrix(bitmap, timestamp, -1, null);
    }

    /**
     * current=true targets texture 0 and false targets texture 1. Each call respecifies the
     * texture with the bitmap's size and format and leaves that texture bound.
     */
    void uploadBitmap(@NonNull Bitmap bitmap, boolean current) {
        final int frame = current ? 0 : 1;
        final int texture = getTextureIds()[frame];
        GLES20.glBindTexture(getTextureTarget(), texture);
        checkGlError("glBindTexture - frame");
        GLUtils.texImage2D(getTextureTarget(), 0, bitmap, 0);
        checkGlError("Draw bitmap - texImage2D");
    }

    /**
     * A negative timestamp draws into the back buffer but neither sets a time nor swaps, and still
     * returns true. drawBitmap(b, -1) renders without presenting.
     */
    private boolean drawTextureAndSwap(long timestamp) {
        boolean success = true;

        GLES20.glBindTexture(getTextureTarget(), getTextureIds()[0]);
        checkGlError("glBindTexture - drawTexture");

        GLES20.glDrawElements(GLES20.GL_TRIANGLES, DRAW_ORDER.length, GLES20.GL_UNSIGNED_SHORT,
                drawOrderBuffer);
        checkGlError("glDrawElements");

        // The presentation time is given in nanoseconds. The swap is still attempted when setting
        // it fails, and either failure makes the result false.
        if (timestamp > -1) {
            if (!EGLExt.eglPresentationTimeANDROID(getEglDisplay(), getEglSurface(), timestamp)) {
                Diagnostics.logVerbose("Failed to set timestamp: %d", timestamp);
                checkEglError("eglPresentationTimeANDROID");
                success = false;
            }

            if (!EGL14.eglSwapBuffers(getEglDisplay(), getEglSurface())) {
                Diagnostics.logDebug("Failed to swap buffers");
                checkEglError("eglSwapBuffers");
                success = false;
            }
        }

        // Unbinding after the draw keeps later uploads from writing into texture 0 by accident.
        GLES20.glBindTexture(getTextureTarget(), 0);
        checkGlError("glBindTexture - reset");

        return success;
    }

    /**
     * Sets up the buffers that are used in the OpenGL rendering pipeline.
     *
     */
    private void initBuffers() {
        // setup texture coordinate buffer for the video to be rendered onto
        ByteBuffer textureCoordBytes = ByteBuffer.allocateDirect(TEXTURE_COORDS.length * 4);
        // GL reads these buffers from native memory, so they are direct and in native byte order:
        // 4 bytes per float and 2 per short.
        textureCoordBytes.order(ByteOrder.nativeOrder());

        textureCoordBuffer = textureCoordBytes.asFloatBuffer();
        textureCoordBuffer.put(TEXTURE_COORDS);
        ((Buffer) textureCoordBuffer).position(0);

        // setup vertex buffer for the video to be rendered onto
        ByteBuffer vertexBytes = ByteBuffer.allocateDirect(VERTEX_COORDS.length * 4);
        vertexBytes.order(ByteOrder.nativeOrder());

        vertexBuffer = vertexBytes.asFloatBuffer();
        vertexBuffer.put(VERTEX_COORDS);
        ((Buffer) vertexBuffer).position(0);

        // setup index buffer for the video to be rendered onto
        ByteBuffer drawOrderBytes = ByteBuffer.allocateDirect(DRAW_ORDER.length * 2);
        drawOrderBytes.order(ByteOrder.nativeOrder());

        drawOrderBuffer = drawOrderBytes.asShortBuffer();
        drawOrderBuffer.put(DRAW_ORDER);
        ((Buffer) drawOrderBuffer).position(0);
    }

    /**
     * Compile status is not checked here. A link failure is logged, the program is deleted and
     * program is set to 0.
     */
    private void initShaders() {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, getVertexShaderSource());
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, getFragmentShaderSource());

        GLES20.glAttachShader(getProgram(), vertexShader);
        checkGlError("Setup buffers - glAttachShader - vertexShader");

        GLES20.glAttachShader(getProgram(), fragmentShader);
        checkGlError("Setup buffers - glAttachShader - fragmentShader");

        GLES20.glLinkProgram(getProgram());
        checkGlError("Setup buffers - glLinkProgram");

        final int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(getProgram(), GLES20.GL_LINK_STATUS, linkStatus, 0);
        if (linkStatus[0] != GLES20.GL_TRUE) {
            Diagnostics.logVerbose("Could not link program: \n%s",
                    GLES20.glGetProgramInfoLog(getProgram()));
            GLES20.glDeleteProgram(getProgram());
            program = 0;
        }


    }

    /**
     * The names must match the attribute and uniform names in the subclass's shader sources. A
     * name the shaders lack yields -1.
     */
    void initHandles() {
        if (getProgram() == 0) {
            throw new IllegalStateException("Invalid program, can't get handles");
        }

        // handles to pass data to video shaders
        positionHandle = GLES20.glGetAttribLocation(getProgram(), "vPosition");
        checkGlError("Setup textures - glGetAttribLocation - positionHandle");
        textureHandle = GLES20.glGetUniformLocation(getProgram(), "uTexture");
        checkGlError("Setup textures - glGetAttribLocation - textureHandle");
        textureCoordHandle = GLES20.glGetAttribLocation(getProgram(), "aTexCoordinate");
        checkGlError("Setup textures - glGetAttribLocation - textureCoordinateHandle");
    }

    private void initTextures() {
        // With a count below 1, no texture names are generated.
        if (getTextureCount() < 1) {
            return;
        }

        GLES20.glGenTextures(getTextureCount(), getTextureIds(), 0);
        checkGlError("Setup textures - glGenTextures");

        for (int i = 0; i < getTextureCount(); i++) {
            GLES20.glBindTexture(getTextureTarget(), getTextureIds()[i]);
            checkGlError("Setup textures - glBindTexture");
            // ES 2.0 treats non-power-of-two textures as complete only with a non-mipmap min
            // filter and CLAMP_TO_EDGE wrapping, which lets bitmaps of any size be drawn.
            GLES20.glTexParameteri(getTextureTarget(), GLES20.GL_TEXTURE_MIN_FILTER,
                    GLES20.GL_NEAREST);
            checkGlError("Setup textures - glTexParameterf - 1");
            GLES20.glTexParameteri(getTextureTarget(), GLES20.GL_TEXTURE_MAG_FILTER,
                    GLES20.GL_LINEAR);
            checkGlError("Setup textures - glTexParameterf - 2");
            GLES20.glTexParameteri(getTextureTarget(), GLES20.GL_TEXTURE_WRAP_S,
                    GLES20.GL_CLAMP_TO_EDGE);
            checkGlError("Setup textures - glTexParameterf - 3");
            GLES20.glTexParameteri(getTextureTarget(), GLES20.GL_TEXTURE_WRAP_T,
                    GLES20.GL_CLAMP_TO_EDGE);
            checkGlError("Setup textures - glTexParameterf - 4");
        }

        GLES20.glBindTexture(getTextureTarget(), 0);
        checkGlError("glBindTexture - reset");
    }

    /**
     * Destroys the surface and context before releasing the thread and terminating the display.
     * The fields are then reset, so a second call skips the EGL teardown and only the null Surface
     * check remains.
     */
    void release() {
        if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglDestroySurface(eglDisplay, eglSurface);
            EGL14.eglDestroyContext(eglDisplay, eglContext);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(eglDisplay);
        }

        eglDisplay = EGL14.EGL_NO_DISPLAY;
        eglContext = EGL14.EGL_NO_CONTEXT;
        eglSurface = EGL14.EGL_NO_SURFACE;

        if (surface != null) {
            surface.release();
            surface = null;
        }
    }

    /**
     * Checks for EGL errors.
     */
    static void checkEglError(String msg) {
        // Queries and logs the error only while Diagnostics is enabled, and never throws, so
        // rendering carries on after a failure.
        if (Diagnostics.isEnabled()) {
            int error = EGL14.eglGetError();
            if (error != EGL14.EGL_SUCCESS) {
                Diagnostics.warn("%s: EGL error: 0x%x", msg, error);
            }
        }
    }

    /**
     * Checks for OpenGL errors.
     */
    static void checkGlError(String op) {
        if (Diagnostics.isEnabled()) {
            int error = GLES20.glGetError();
            if (error != GLES20.GL_NO_ERROR) {
                Diagnostics.warn("%s: GLES20 error: 0x%x", op, error);
            }
        }
    }

    /**
     * Compiles the given source into a new shader and returns its name. Only a zero name from
     * glCreateShader throws.
     */
    private static int loadShader(int type, String shaderCode){
        final int shader = GLES20.glCreateShader(type);
        checkGlError("glCreateShader");

        GLES20.glShaderSource(shader, shaderCode);
        checkGlError("glShaderSource");

        GLES20.glCompileShader(shader);
        checkGlError("glCompileShader");

        if (shader == 0) {
            throw new RuntimeException("Unable to load shader");
        }

        return shader;
    }

    Surface getSurface() {
        return surface;
    }

    abstract int getTextureCount();
    /**
     * Must create the window surface for the given config and store it through setEglSurface,
     * because initEgl checks eglSurface right after.
     */
    abstract void createEglSurface(EGLConfig config);
    abstract int getTextureTarget();

    abstract String getVertexShaderSource();
    abstract String getFragmentShaderSource();
    abstract int[] getEglConfigAttribs();

    private int getPositionHandle() {
        return positionHandle;
    }

    private FloatBuffer getVertexBuffer() {
        return vertexBuffer;
    }

    private int getTextureCoordHandle() {
        return textureCoordHandle;
    }

    private FloatBuffer getTextureCoordBuffer() {
        return textureCoordBuffer;
    }

    private int getTextureHandle() {
        return textureHandle;
    }

    /**
     * Returns the live array itself, so writes by callers change the textures this renderer binds.
     */
    int[] getTextureIds() {
        return textureIds;
    }

    EGLSurface getEglSurface() {
        return eglSurface;
    }

    void setEglSurface(EGLSurface eglSurface) {
        this.eglSurface = eglSurface;
    }

    EGLDisplay getEglDisplay() {
        return eglDisplay;
    }

    int getProgram() {
        return program;
    }
}
