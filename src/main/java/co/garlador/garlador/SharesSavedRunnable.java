/*
 * Carries a callback and its shares so they can be posted as a Runnable; run calls the callback
 * once.
 */
package co.garlador.garlador;

import java.util.List;

/**
 * Hands saved shares to the app's callback; an exception from the callback is wrapped so that it
 * is reported as the app's.
 */
class SharesSavedRunnable implements Runnable {
    final Garlador.ShareCallback callback;
    final List<Share> shares;

    SharesSavedRunnable(Garlador.ShareCallback callback, List<Share> shares) {
        this.callback = callback;
        this.shares = shares;
    }

    @Override
    public void run() {
        try {
            callback.shares(shares);
        } catch (RuntimeException e) {
            // Only RuntimeExceptions are wrapped, and the WrappedException still propagates out of
            // run.
            throw new WrappedException(e);
        }
    }
}
