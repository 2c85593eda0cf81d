/*
 * Connects libgarlador's GL capture to the ViewCapturer lifecycle. prepareView starts native
 * capture, onStop frees its buffers and onStart sets it up again after a stop. capture pulls the
 * newest frame and shrinks it on the calling thread when the factor is above 1.
 */
package co.garlador.garlador;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.view.View;

/**
 * Captures the game's GL framebuffer through libgarlador: the render thread reads the pixels
 * after each drawn frame, and {@link #capture} takes the newest one, scaled down by the
 * downsizing factor when that is above 1. The view is not used.
 */
class OpenGLScreenCapture extends ViewCapturer {
    private final int glesVersion;
    private final double maxDownsizingFactor;
    /**
     * Whether the render thread reads frames; false from a stop until the next start.
     */
    private volatile boolean reading;
    /**
     * Handed to JNI.readFrame for reuse; replaced when it is too small for the frame.
     */
    @Nullable
    private byte[] buffer;

    OpenGLScreenCapture(int glesVersion, double maxDownsizingFactor) {
        this.glesVersion = glesVersion;
        this.maxDownsizingFactor = maxDownsizingFactor;
    }

    @Override
    protected void prepareView(View targetView) {
        // Capture is set up at 30.0 frames a second under a name built from the GLES version, such
        // as OPENGLES2.
        JNI.initCapture(30.0, "OPENGLES" + glesVersion);
        reading = true;
    }

    @Override
    void onStart() {
        // onStop freed the buffers, so a prepared capture must be set up again before it is
        // signalled.
        if (isPrepared() && !reading) {
            prepareView(null);
        }
        JNI.signalCaptureSemaphore();
    }

    /**
     * The render thread stops reading the framebuffer and the capture buffers are freed.
     */
    @Override
    void onStop() {
        reading = false;
        JNI.resetCaptureBuffers();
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
        // A factor of 1 or less never scales, so 0.5 does not enlarge the frame.
        if (maxDownsizingFactor <= 1) {
            setSize(size.width, size.height);
            return new CaptureFrame(size.width, size.height, pixels);
        }
        // Nearest pixel of each scaled one; the GL rows hold RGBA bytes.
        final int width = Math.max(1, (int) (size.width / maxDownsizingFactor));
        final int height = Math.max(1, (int) (size.height / maxDownsizingFactor));
        final int[] colors = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Output pixel (1, 1) at factor 2.5 reads source row 2, column 2: i = (2 * 1280 +
                // 2) * 4 = 10248.
                int i = ((int) (y * maxDownsizingFactor) * size.width + (int) (x * maxDownsizingFactor)) * 4;
                // Masking with 0xFF undoes the sign extension of bytes; the RGBA bytes are packed
                // as ARGB for ARGB_8888.
                colors[y * width + x] = (pixels[i + 3] & 0xFF) << 24 | (pixels[i] & 0xFF) << 16
                        | (pixels[i + 1] & 0xFF) << 8 | (pixels[i + 2] & 0xFF);
            }
        }
        Bitmap scaled = Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
        setSize(width, height);
        return new CaptureFrame(scaled);
    }
}
