/*
 * Separate calls for changed and for newly added shares, each with a list.
 */
package co.garlador.garlador;

import java.util.List;

/**
 * Hears which shares the backend has stored.
 */
interface ShareUpdateListener {
    void onSharesChanged(List<Share> shares);

    void onSharesAdded(List<Share> shares);
}
