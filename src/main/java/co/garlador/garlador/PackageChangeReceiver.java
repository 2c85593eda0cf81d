/*
 * Listens for package broadcasts and passes the changed package name to
 * CachedActivityManager.refreshPackage, ignoring all other actions.
 */
package co.garlador.garlador;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Refreshes the cached share targets when a package is added, removed or replaced.
 */
final class PackageChangeReceiver extends BroadcastReceiver {
    private final CachedActivityManager manager;

    PackageChangeReceiver(CachedActivityManager manager) {
        this.manager = manager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action = intent.getAction();
            if (Intent.ACTION_PACKAGE_ADDED.equals(action)
                    || Intent.ACTION_PACKAGE_REMOVED.equals(action)
                    || Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
                // For data such as package:name, the scheme-specific part is the package name;
                // when there is no data, null is passed.
                manager.refreshPackage(intent.getData() == null ? null : intent.getData().getSchemeSpecificPart());
            }
        } catch (RuntimeException e) {
            Diagnostics.logException(e);
        }
    }
}
