/*
 * Default ShareResultCallback: it turns a chooser result into a listener-registry send, and on a
 * failed upload warns and asks NetworkMonitor for another check.
 */
package co.garlador.garlador;

import android.os.Build;

/**
 * Logs how a share ended when no share target broadcast did: the chooser was closed without a
 * choice, or the device (below API 22) sends no such broadcast.
 */
class ShareCallbackAdapter implements ShareResultCallback {
    private final Garlador garlador;

    ShareCallbackAdapter(Garlador garlador) {
        this.garlador = garlador;
    }

    @Override
    public void onShareResult(boolean completed, String shareId) {
        // Below API 22 every result is sent as true; from API 22 only an uncompleted result is
        // sent, as false, and a completed one sends nothing here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            BitmapLoader.getInstance().getListenerRegistry().send(true, shareId);
        } else if (!completed) {
            BitmapLoader.getInstance().getListenerRegistry().send(false, shareId);
        }
    }

    @Override
    public void onFailure() {
        // The share stays unsubmitted, so the next connectivity check uploads it again.
        Diagnostics.warn("Failed to submit a share, it is sent again when the network is back");
        garlador.networkMonitor.scheduleCheck();
    }
}
