/*
 * Forwards a list of shares to the SharingManager, which saves them and then notifies the wrapped
 * callback.
 */
package co.garlador.garlador;

import android.support.annotation.NonNull;

import java.util.List;

class ShareCallbackAdapter2 implements Garlador.ShareCallback {
    final SharingManager manager;
    final Garlador.ShareCallback callback;

    ShareCallbackAdapter2(SharingManager manager, Garlador.ShareCallback callback) {
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public void shares(@NonNull List<Share> shares) {
        manager.saveSharesAndNotify(shares, callback);
    }
}
