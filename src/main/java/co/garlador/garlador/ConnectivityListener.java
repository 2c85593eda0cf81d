/*
 * A single callback with no arguments; nothing about the network is passed in.
 */
package co.garlador.garlador;

/**
 * Told when the device is online again, or when a retry is due.
 */
interface ConnectivityListener {
    void onConnectivityChanged();
}
