/*
 * Runnable that, holding the view's frameLock, shows the view's loaded drawable if there is one,
 * then counts down a latch so a waiting thread can continue.
 */
package co.garlador.garlador;

import java.util.concurrent.CountDownLatch;

/**
 * Shows the first decoded frame on the main thread and tells the loader it is on screen.
 */
class FirstFrameWaitRunnable implements Runnable {
    private final GifImageView view;
    private final CountDownLatch latch;

    FirstFrameWaitRunnable(GifImageView view, CountDownLatch latch) {
        this.view = view;
        this.latch = latch;
    }

    @Override
    public void run() {
        try {
            synchronized (view.frameLock) {
                if (view.loadedDrawable != null) {
                    view.setImageDrawable(view.loadedDrawable);
                }
            }
        } finally {
            // Counting down in finally releases the waiting thread even when no drawable was
            // loaded or setImageDrawable throws.
            latch.countDown();
        }
    }
}
