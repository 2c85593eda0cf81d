/*
 * Runnable that executes a prepared OkHttp request for a batch of share events inside an "http"
 * diagnostics action. A successful reply body is parsed with the client's serializer into a
 * ShareUploadResult and passed to handleShareResult. A failure status or an IOException instead
 * hands the same events to notifyEventsAndThrottle.
 */
package co.garlador.garlador;

import com.google.gson.JsonParseException;

import java.io.IOException;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Sends a batch of events and applies the backend's reply. Events that fail to go out are handed
 * back for a later batch.
 */
class EventsUploadTask implements Runnable {
    final ApiClient server;
    /**
     * Passed to recordQueueWait when the task starts, so diagnostics can show how long it waited
     * before running.
     */
    final long queueTime;
    final Request request;
    final List<ShareEvent> events;

    EventsUploadTask(ApiClient server, long queueTime, Request request, List<ShareEvent> events) {
        this.server = server;
        this.queueTime = queueTime;
        this.request = request;
        this.events = events;
    }

    @Override
    public void run() {
        Diagnostics.startAction("http");
        Response response = null;
        try {
            Diagnostics.recordQueueWait(queueTime);
            response = server.httpClient.newCall(request).execute();
            // isSuccessful covers codes 200 to 299; any other code, such as 503, is treated as a
            // failed batch and the events are handed back.
            if (response.isSuccessful()) {
                ShareUploadResult result = null;
                try {
                    // A malformed reply is reported and dropped; the events did arrive.
                    result = server.serializer.fromJson(response.body().string(), ShareUploadResult.class);
                } catch (JsonParseException e) {
                    Diagnostics.reportError(e);
                }
                if (result != null) {
                    server.handleShareResult(result);
                }
            } else {
                Diagnostics.logVerbose("Failed to send events, got %d", response.code());
                server.notifyEventsAndThrottle(events);
            }
        } catch (IOException e) {
            Diagnostics.reportError(e);
            Diagnostics.warn("Failed to send events: %s", e.getMessage());
            server.notifyEventsAndThrottle(events);
        } finally {
            // Runs after success, a failure status or an IOException alike, so the response is
            // released and the "http" action begun above is ended on each of those paths.
            GarladorUtils.closeQuietly(response);
            Diagnostics.endAction();
        }
    }
}
