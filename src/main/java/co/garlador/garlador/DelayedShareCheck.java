package co.garlador.garlador;

/**
 * Runs a while after a share started: the share and its media are sent again if they have not
 * reached the backend by then.
 */
class DelayedShareCheck implements Runnable {
    final ShareRunnable share;

    DelayedShareCheck(ShareRunnable share) {
        this.share = share;
    }

    @Override
    public void run() {
        try {
            share.sharingManager.uploadPendingShares();
            share.sharingManager.retryMediaUploads();
        } catch (RuntimeException e) {
            Diagnostics.logException(e);
        }
    }
}
