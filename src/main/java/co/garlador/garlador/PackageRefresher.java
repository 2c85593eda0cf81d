/*
 * A reusable refresh task for CachedActivityManager: run reloads the scores, then the share
 * targets, and returns the task to manager.refreshers.
 */
package co.garlador.garlador;

import android.support.annotation.Nullable;

/**
 * Reloads the scores and the share targets on the manager's handler, then returns itself to the
 * manager's refresher queue.
 */
final class PackageRefresher implements Runnable {
    private final CachedActivityManager manager;
    @Nullable private String packageName;

    PackageRefresher(CachedActivityManager manager) {
        this.manager = manager;
    }

    /** The package that changed, or null for all packages. */
    void setPackageName(@Nullable String packageName) {
        this.packageName = packageName;
    }

    @Override
    public void run() {
        try {
            // The package name only feeds this log line; the reload covers everything either way.
            Diagnostics.logDebug("Refreshing share targets, changed package: "
                    + (packageName == null ? "all" : packageName));
            manager.loadScores();
            manager.refresh();
        } catch (RuntimeException e) {
            Diagnostics.logException(e);
        } finally {
            // This is in finally, so the task goes back to the queue even when a reload throws.
            manager.refreshers.offer(this);
        }
    }
}
