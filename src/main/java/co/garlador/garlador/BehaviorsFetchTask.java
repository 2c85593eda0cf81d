/*
 * Runs as an "http" action on whatever thread executes it. It GETs the URL, parses the body into
 * BehaviorsResponse and passes the list to the client's behaviorListener when one is set. Failures
 * are only logged or reported and never reach the listener.
 */
package co.garlador.garlador;

import com.google.gson.JsonParseException;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Fetches the share behaviors through the caching client, so the reply is kept for as long as
 * its Cache-Control allows.
 */
class BehaviorsFetchTask implements Runnable {
    final ApiClient server;
    final long queueTime;
    final String url;

    BehaviorsFetchTask(ApiClient server, long queueTime, String url) {
        this.server = server;
        this.queueTime = queueTime;
        this.url = url;
    }

    @Override
    public void run() {
        Diagnostics.startAction("http");
        Response response = null;
        try {
            Diagnostics.recordQueueWait(queueTime);
            response = server.cachingHttpClient.newCall(new Request.Builder().url(url).build()).execute();
            // A non-2xx reply returns here. The finally block still closes the response and ends
            // the action.
            if (!response.isSuccessful()) {
                Diagnostics.logVerbose("Failed to get share behaviors, got %d", response.code());
                return;
            }
            BehaviorsResponse behaviors = null;
            try {
                behaviors = server.serializer.fromJson(response.body().string(), BehaviorsResponse.class);
            } catch (JsonParseException e) {
                // A malformed body leaves behaviors null, so the listener is not called.
                Diagnostics.reportError(e);
            }
            if (behaviors != null && server.behaviorListener != null) {
                server.behaviorListener.onBehaviorsLoaded(behaviors.shareBehaviors);
            }
        } catch (IOException e) {
            Diagnostics.reportError(e);
            Diagnostics.warn("Failed to get share behaviors: %s", e.getMessage());
        } finally {
            GarladorUtils.closeQuietly(response);
            Diagnostics.endAction();
        }
    }
}
