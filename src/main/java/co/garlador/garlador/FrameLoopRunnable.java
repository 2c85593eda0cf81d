/*
 * Runnable that only calls loadNextFrame on the given view, leaving the choice of the next frame
 * to the view.
 */
package co.garlador.garlador;

/**
 * Decodes the next frame on the loader thread while the current one is shown.
 */
class FrameLoopRunnable implements Runnable {
    private final GifImageView view;

    FrameLoopRunnable(GifImageView view) {
        this.view = view;
    }

    @Override
    public void run() {
        view.loadNextFrame();
    }
}
