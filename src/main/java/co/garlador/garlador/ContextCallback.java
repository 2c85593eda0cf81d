/*
 * On each call it uploads pending shares, then retries media uploads, then flushes the SDK
 * components, always in that order.
 */
package co.garlador.garlador;

/**
 * Sends what is waiting once the network is back: unsent shares, media whose upload failed, and
 * the events, whose reply brings this device's notifications.
 */
class ContextCallback implements ConnectivityListener {
    private final Garlador garlador;

    ContextCallback(Garlador garlador) {
        this.garlador = garlador;
    }

    @Override
    public void onConnectivityChanged() {
        garlador.sharingManager.uploadPendingShares();
        garlador.sharingManager.retryMediaUploads();
        garlador.sdkComponents.flush();
    }
}
