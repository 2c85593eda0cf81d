/*
 * Implements ShareListener by sending to the listener registry; only the last share's id is used,
 * and the target names are not passed on.
 */
package co.garlador.garlador;

import android.support.annotation.NonNull;

/**
 * Logs the share target that the user chose as a share event for the last share.
 */
class ShareListenerAdapter implements ShareListener {
    private final Garlador garlador;

    ShareListenerAdapter(Garlador garlador) {
        this.garlador = garlador;
    }

    @Override
    public void onShareChannelSelected(@NonNull String packageName, @NonNull String activityClassName) {
        final Share share = garlador.sharingManager.getLastShare();
        // With no last share, the id sent is null.
        BitmapLoader.getInstance().getListenerRegistry().send(false, share == null ? null : share.getShareId());
    }
}
