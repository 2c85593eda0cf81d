/*
 * Fired by a scheduled check, it clears NetworkMonitor's retryScheduled flag and then calls the
 * connectivity listener just as a broadcast would.
 */
package co.garlador.garlador;

/**
 * A scheduled retry for devices that get no connectivity broadcasts.
 */
class RetryTask implements Runnable {
    private final NetworkMonitor monitor;

    RetryTask(NetworkMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void run() {
        // The flag is cleared first, so the listener may schedule the next retry, and it stays
        // cleared even if the listener throws.
        NetworkMonitor.retryScheduled.set(false);
        try {
            monitor.connectivityListener.onConnectivityChanged();
        } catch (RuntimeException e) {
            Diagnostics.logException(e);
        }
    }
}
