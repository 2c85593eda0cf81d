/*
 * Runnable that, through the share task's manager, first uploads pending shares and then retries
 * media uploads, logging any runtime failure.
 */
package co.garlador.garlador;

/**
 * Runs a while after a share started: the share and its media are sent again if they have not
 * reached the backend by then.
 */
class DelayedShareCheck implements Runnable {
    final ShareRunnable task;

    DelayedShareCheck(ShareRunnable task) {
        this.task = task;
    }

    @Override
    public void run() {
        try {
            task.sharingManager.uploadPendingShares();
            task.sharingManager.retryMediaUploads();
        } catch (RuntimeException e) {
            Diagnostics.logException(e);
        }
    }
}
