/*
 * Runnable that checks once whether the device has a connected active network and, if so, calls
 * the listener's onConnectivityChanged(); losing connectivity produces no callback. Runtime
 * failures are logged rather than thrown.
 */
package co.garlador.garlador;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

class ConnectivityChecker implements Runnable {
    private final Context context;
    private final ConnectivityListener listener;

    ConnectivityChecker(Context context, ConnectivityListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void run() {
        long start = System.nanoTime();

        try {
            // The connectivity manager may be unavailable
            ConnectivityManager connectivityManager = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);

            // A null manager ends the run early, skipping the timing log too.
            if (connectivityManager == null) {
                Diagnostics.logDebug("Could not get connectivity manager");
                return;
            }

            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            // A null active network means no network at all and counts as disconnected.
            boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

            // If we are connected, notify the listener
            if (isConnected) {
                listener.onConnectivityChanged();
            }

            Diagnostics.logTiming("NetworkReceiver", start);
        } catch (RuntimeException e) {
            Diagnostics.logException(e);
        }
    }
}
