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
     * @param scale what scale to capture to during this capture.
     */
    @CallSuper
    @Nullable
    public CaptureFrame capture(@Nullable View view, @Nullable Rect scale) {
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

    void setListener(CaptureSizeListener l) {
        listener = l;
    }

    /**
     * Takes the size from the native layer rather than the stored width and height. The returned
     * array holds the width first, then the height.
     */
    CaptureFrame getCurrentSize() {
        int[] mSize;
        mSize = JNI.getSize();
        return new CaptureFrame(mSize[0], mSize[1]);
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
