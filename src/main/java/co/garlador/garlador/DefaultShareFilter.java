/*
 * Accepts every share whose state is anything other than OPENED.
 */
package co.garlador.garlador;

import android.support.annotation.NonNull;

/**
 * The filter getShares uses when none is given: shares that nobody has opened yet, the ones whose
 * state can still change.
 */
class DefaultShareFilter implements Garlador.ShareFilter {
    @Override
    public boolean accept(@NonNull Share share) {
        // A single inequality test, so every ShareState except OPENED passes the filter.
        return share.getState() != ShareState.OPENED;
    }
}
