package co.garlador.garlador;

import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.view.View;

/**
 * Captures the game's GL framebuffer through libgarlador: the render thread reads the pixels
 * after each drawn frame, and {@link #capture} takes the newest one. The view is not used.
 */
class OpenGLScreenCapture extends ViewCapturer {
    private final int glesVersion;
    /**
     * Handed to JNI.readFrame for reuse; replaced when it is too small for the frame.
     */
    @Nullable
    private byte[] buffer;

    OpenGLScreenCapture(int glesVersion, double maxDownsizingFactor) {
        this.glesVersion = glesVersion;
    }

    @Override
    protected void prepareView(View targetView) {
        JNI.initCapture(30.0, "OPENGLES" + glesVersion);
    }

    @Override
    void onStart() {
        JNI.signalCaptureSemaphore();
    }

    /**
     * Returns null until the view is prepared and while no new frame has been read from GL.
     */
    @Override
    @Nullable
    public CaptureFrame capture(@Nullable View view, @Nullable Rect crop) {
        super.capture(view, crop);
        if (!isPrepared()) {
            return null;
        }
        byte[] pixels = JNI.readFrame(buffer);
        if (pixels == null) {
            return null;
        }
        buffer = pixels;
        CaptureFrame size = getCurrentSize();
        setSize(size.width, size.height);
        return new CaptureFrame(size.width, size.height, pixels);
    }
}
