/*
 * Overrides every NativeBridge method so that no native code runs. Void calls return at once,
 * boolean calls return false, readFrame returns null and getSize returns a zero size.
 */
package co.garlador.garlador;

import android.support.annotation.Nullable;

/**
 * Used by {@link JNI} when libgarlador cannot be loaded: every call does nothing and reports
 * failure or no data.
 */
class NoopNativeBridge extends NativeBridge {
    @Override
    void initializeGif(int encodeType, int gifWidth, String path, int outFrameRate) {
    }

    @Override
    void analyzeGifFrame(byte[] data) {
    }

    @Override
    void addGifFrame(byte[] data, int frameDelay) {
    }

    @Override
    boolean persistGif() {
        return false;
    }

    @Override
    boolean saveFrame(byte[] data, String path, int format) {
        return false;
    }

    @Override
    boolean saveFrameFlip(byte[] data, String path, int format, boolean flip) {
        return false;
    }

    @Override
    void resetCaptureBuffers() {
    }

    @Override
    void setRenderThreadInitMethod(Object renderThreadInit, String initMethodName) {
    }

    @Override
    void initBackgroundCaptureThread() {
    }

    @Override
    void notifyRenderComplete() {
    }

    @Override
    void initializeScreenCapture(double frameRate) {
    }

    @Override
    void setUnscaledDimensions(int width, int height) {
    }

    @Override
    @Nullable
    byte[] readFrame(byte[] data) {
        // With this, OpenGLScreenCapture.capture returns null on every call.
        return null;
    }

    @Override
    int[] getSize() {
        // A new array on each call, so callers that read [0] and [1] get a 0 by 0 size rather than
        // null.
        return new int[]{0, 0};
    }

    @Override
    void initCapture(double frameRate, String name) {
    }

    @Override
    void initRenderThread() {
    }

    @Override
    void setDebugLogger() {
    }

    @Override
    void signalCaptureSemaphore() {
    }

    @Override
    void setDebug(boolean debug) {
    }
}
