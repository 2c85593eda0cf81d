/*
 * Holds ShareEvents in pending under this object's lock: track only adds, logEvent adds and
 * flushes at once, and flush sends everything waiting in one sendEvents call.
 */
package co.garlador.garlador;

import java.util.ArrayList;
import java.util.List;

/**
 * The event log. Logged events go to the backend at once, with the tracked events that waited
 * for them, in one batch.
 */
class SdkComponents {
    private final ApiClient apiClient;
    private final List<ShareEvent> pending = new ArrayList<>();

    SdkComponents(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    void logEvent(ShareEvent event) {
        track(event);
        flush();
    }

    /**
     * Keeps the event for the next batch.
     */
    synchronized void track(ShareEvent event) {
        pending.add(event);
    }

    /**
     * Sends the waiting events; an empty batch still asks the backend for this device's
     * notifications.
     */
    void flush() {
        final List<ShareEvent> batch;
        // The batch is copied and pending cleared under the lock, while the send runs outside it,
        // so events tracked during a send wait for the next flush.
        synchronized (this) {
            batch = new ArrayList<>(pending);
            pending.clear();
        }
        apiClient.sendEvents(batch, EventDispatcher.hasEventListener);
    }
}
