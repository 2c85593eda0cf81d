/*
 * Deprecated enum naming the three kinds of event: a link clicked, a received share opened and a
 * sent share opened.
 */
package co.garlador.garlador;

import android.support.annotation.Keep;

/**
 * The kinds of {@link Event}.
 */
@Keep
@Deprecated
public enum EventType {
    LINK_CLICKED,
    RECEIVED_SHARE_OPENED,
    SENT_SHARE_OPENED
}
