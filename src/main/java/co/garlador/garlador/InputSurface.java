/*
 * Supplies what an EglRenderer needs to draw into a MediaCodec input Surface: a window surface on
 * it, one 2D texture, pass-through shaders and a recordable RGB config. drawFrame hands each
 * bitmap and its time to the shared drawBitmap.
 */
package co.garlador.garlador;

import android.graphics.Bitmap;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLExt;
import android.opengl.GLES20;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.view.Surface;

/**
 * Draws frames into a MediaCodec input surface, each with its presentation time.
 */
@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
class InputSurface extends EglRenderer {

    InputSurface(Surface surface) {
        super(surface);
    }

    /**
     * A null bitmap draws the previous frame again.
     */
    boolean drawFrame(@Nullable Bitmap bitmap, long presentationTimeNs) {
        return drawBitmap(bitmap, presentationTimeNs);
    }

    @Override
    int getTextureCount() {
        return 1;
    }

    @Override
    void createEglSurface(EGLConfig config) {
        // The attribute list holds only EGL_NONE, so the window surface gets default attributes.
        setEglSurface(EGL14.eglCreateWindowSurface(getEglDisplay(), config, getSurface(),
                new int[]{EGL14.EGL_NONE}, 0));
        checkEglError("eglCreateWindowSurface");
    }

    @Override
    int getTextureTarget() {
        return GLES20.GL_TEXTURE_2D;
    }

    @Override
    String getVertexShaderSource() {
        // Positions pass through unchanged, and texture coordinates go on to the fragment shader,
        // which samples uTexture. Code that binds vPosition, aTexCoordinate or uTexture by name
        // must follow any rename here.
        return "attribute vec4 vPosition;\n"
                + "attribute vec2 aTexCoordinate;\n"
                + "varying vec2 vTexCoordinate;\n"
                + "void main() {\n"
                + "  vTexCoordinate = aTexCoordinate;\n"
                + "  gl_Position = vPosition;\n"
                + "}\n";
    }

    @Override
    String getFragmentShaderSource() {
        return "precision mediump float;\n"
                + "uniform sampler2D uTexture;\n"
                + "varying vec2 vTexCoordinate;\n"
                + "void main() {\n"
                + "  gl_FragColor = texture2D(uTexture, vTexCoordinate);\n"
                + "}\n";
    }

    @Override
    int[] getEglConfigAttribs() {
        // Key/value pairs ended by EGL_NONE. EGL_RECORDABLE_ANDROID asks for a config whose
        // surfaces a video encoder can record, and no alpha size is requested.
        return new int[]{
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGLExt.EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE
        };
    }
}
