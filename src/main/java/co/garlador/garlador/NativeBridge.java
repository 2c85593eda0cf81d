/*
 * Wraps the static native methods of JNI as instance methods that can be overridden. Each passes
 * its arguments through and returns the native result unchanged, so NoopNativeBridge can replace
 * every call at once.
 */
package co.garlador.garlador;

import android.support.annotation.Nullable;

/**
 * Forwards each call to the matching native method of {@link JNI}. {@link NoopNativeBridge}
 * takes its place when libgarlador cannot be loaded.
 */
class NativeBridge {
    /**
     * Parameters go to the native side unchanged; no range checks happen here.
     */
    void initializeGif(int encodeType, int gifWidth, String path, int outFrameRate) {
        JNI.native_initializeGif(encodeType, gifWidth, path, outFrameRate);
    }

    void analyzeGifFrame(byte[] data) {
        JNI.native_analyzeGifFrame(data);
    }

    void addGifFrame(byte[] data, int frameDelay) {
        JNI.native_addGifFrame(data, frameDelay);
    }

    /**
     * Returns whether the native side saved the GIF; NoopNativeBridge always returns false.
     */
    boolean persistGif() {
        return JNI.native_persistGif();
    }

    boolean saveFrame(byte[] data, String path, int format) {
        return JNI.native_saveFrame(data, path, format);
    }

    boolean saveFrameFlip(byte[] data, String path, int format, boolean flip) {
        return JNI.native_saveFrameFlip(data, path, format, flip);
    }

    void resetCaptureBuffers() {
        JNI.native_resetCaptureBuffers();
    }

    void setRenderThreadInitMethod(Object renderThreadInit, String initMethodName) {
        JNI.native_setRenderThreadInitMethod(renderThreadInit, initMethodName);
    }

    void initBackgroundCaptureThread() {
        JNI.native_initBackgroundCaptureThread();
    }

    void notifyRenderComplete() {
        JNI.native_notifyRenderComplete();
    }

    void initializeScreenCapture(double frameRate) {
        JNI.native_initializeScreenCapture(frameRate);
    }

    void setUnscaledDimensions(int width, int height) {
        JNI.native_setUnscaledDimensions(width, height);
    }

    /**
     * May return null. OpenGLScreenCapture takes null as no new frame, and it passes the returned
     * array back in as data on its next call.
     */
    @Nullable
    byte[] readFrame(byte[] data) {
        return JNI.native_readFrame(data);
    }

    int[] getSize() {
        return JNI.native_getSize();
    }

    /**
     * OpenGLScreenCapture calls this with 30.0 and a name built from the GLES version, such as
     * OPENGLES2.
     */
    void initCapture(double frameRate, String name) {
        JNI.native_initCapture(frameRate, name);
    }

    void initRenderThread() {
        JNI.native_initRenderThread();
    }

    void setDebugLogger() {
        JNI.native_setDebugLogger();
    }

    void signalCaptureSemaphore() {
        JNI.native_signalCaptureSemaphore();
    }

    void setDebug(boolean debug) {
        JNI.native_setDebug(debug);
    }
}
