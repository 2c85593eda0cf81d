/*
 * Moves a view's loaded drawable into its placeholder under frameLock, then asks the view to post
 * its next frame, timing the run as a Diagnostics action.
 */
package co.garlador.garlador;

/**
 * Runnable helper that moves the pending gif frame into place and posts the next frame.
 */
class FirstFrameRunnable implements Runnable {

    final GifImageView view;

    FirstFrameRunnable(GifImageView view) {
        this.view = view;
    }

    @Override
    public void run() {
        // getAndSet(-1) reads and clears the start time in one step, so only one run times a given
        // start. Later runs read -1 and skip timing.
        final long queueTime = view.startTime.getAndSet(-1);
        try {
            if (queueTime > 0) {
                Diagnostics.startAction("preview-first-frame");
                Diagnostics.recordQueueWait(queueTime);
            }

            synchronized (view.frameLock) {
                view.placeholder = view.loadedDrawable;
                view.loadedDrawable = null;
            }

            view.postNextFrame();
        } catch (RuntimeException e) {
            Diagnostics.logException(e);
        } finally {
            if (queueTime > 0) {
                Diagnostics.endAction();
            }
        }
    }
}
