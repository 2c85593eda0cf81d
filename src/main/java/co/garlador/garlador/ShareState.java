/*
 * Two constants with no data; SENT comes before OPENED in ordinal order.
 */
package co.garlador.garlador;

import android.support.annotation.Keep;

/**
 * Where a share stands: sent by this user, or opened by someone.
 */
@Keep
public enum ShareState {
    SENT,
    OPENED
}
