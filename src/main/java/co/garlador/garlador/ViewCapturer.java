package co.garlador.garlador;

import android.graphics.Rect;
import android.support.annotation.CallSuper;
import android.support.annotation.Nullable;
import android.view.View;

/**
 * Base class for types that can capture a view and extract its bitmap.
 */
abstract class ViewCapturer {
    /**
     * Becomes true only after prepareView succeeds.
     */
    private boolean prepared = false;
    private int width, height;
    private CaptureSizeListener listener;

    /**
     * Entry point for capturing a frame. The view is prepared for capture the first time this is called;
     * this base implementation always returns null.
     * @param view the view to capture
     * @param crop the part of the view to capture, or null for all of it
     */
    @CallSuper
    @Nullable
    public CaptureFrame capture(@Nullable View view, @Nullable Rect crop) {
        // A failed preparation leaves prepared false, so it is retried on the next capture.
        if (!prepared) {
            try {
                prepareView(view);
                prepared = true;
            } catch (CaptureException x) {
                Diagnostics.logVerbose("Failed to prepare view for capture: %s", x.getMessage());
                return null;
            }
        }

        // Overrides must call this method (CallSuper) so the view gets prepared. A null result
        // from it means preparation failed or no frame was produced.
        return null;
    }

    /**
     * This is called whenever the recording is supposed to begin.
     * Subclasses can choose to acquire resources that is only used for the recording itself.
     */
    void onStart() {

    }

    /**
     * Called whenever the recording stops.
     * @see #onStart()
     */
    void onStop() {

    }

    /**
     * The listener is notified synchronously on the caller's thread; with no listener set, only
     * the fields change.
     */
    void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        if (listener != null) {
            listener.setSize(width, height);
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    void setListener(CaptureSizeListener listener) {
        this.listener = listener;
    }

    /**
     * Takes the size from the native layer rather than the stored width and height. The returned
     * array holds the width first, then the height.
     */
    CaptureFrame getCurrentSize() {
        int[] size = JNI.getSize();
        return new CaptureFrame(size[0], size[1]);
    }

    /**
     * Prepare the view for capture.
     * @param targetView Capture target
     */
    protected abstract void prepareView(View targetView) throws CaptureException;

    boolean isPrepared() {
        return prepared;
    }
}
