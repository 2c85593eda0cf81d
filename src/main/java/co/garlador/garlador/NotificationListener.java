/*
 * Callback that takes back the events a batch could not send.
 */
package co.garlador.garlador;

import java.util.List;

/**
 * Gets back the events that ApiClient could not deliver, so that they go with a later batch.
 */
interface NotificationListener {
    void onEvents(List<ShareEvent> events);
}
