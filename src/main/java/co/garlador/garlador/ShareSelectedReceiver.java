/*
 * Reads the component the chooser put in EXTRA_CHOSEN_COMPONENT and passes its package and class
 * names to SharingManager.onShareChannelSelected.
 */
package co.garlador.garlador;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Gets the share dialog's broadcast of the chosen target and hands the choice to SharingManager.
 */
class ShareSelectedReceiver extends BroadcastReceiver {
    private final SharingManager sharingManager;

    ShareSelectedReceiver(SharingManager sharingManager) {
        this.sharingManager = sharingManager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A RuntimeException from reading the intent or from SharingManager is logged, so
        // onReceive does not throw it.
        try {
            ComponentName target = intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);
            // A broadcast without the extra is logged and skipped, so SharingManager is called
            // only when both names are present.
            if (target == null) {
                Diagnostics.logDebug("Share target broadcast without a component, ignoring");
                return;
            }
            sharingManager.onShareChannelSelected(target.getPackageName(), target.getClassName());
        } catch (RuntimeException e) {
            Diagnostics.logException(e);
        }
    }
}
