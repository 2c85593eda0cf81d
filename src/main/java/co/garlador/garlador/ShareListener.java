/*
 * A single callback with the chosen component split into its package and activity class names.
 */
package co.garlador.garlador;

import android.support.annotation.NonNull;

/**
 * Hears which share target the user chose in the share dialog.
 */
interface ShareListener {
    void onShareChannelSelected(@NonNull String packageName, @NonNull String activityClassName);
}
