/*
 * Runnable that fetches share behaviors and then refreshes the manager's data if it is stale,
 * logging any runtime failure instead of propagating it.
 */
package co.garlador.garlador;

/**
 * The first refresh after start: share behaviors from the backend and the installed share
 * targets.
 */
class DelayedRefreshRunnable implements Runnable {
    final SharingManager manager;

    DelayedRefreshRunnable(SharingManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        try {
            manager.apiClient.fetchShareBehaviors();
            manager.refreshIfStale();
        } catch (RuntimeException e) {
            Diagnostics.logException(e);
        }
    }
}
