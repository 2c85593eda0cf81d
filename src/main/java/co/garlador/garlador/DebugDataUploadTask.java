/*
 * Runs a prepared request on the plain HTTP client inside an "http" action and records the data's
 * length. It logs a failed status or reports an IOException, and it never retries.
 */
package co.garlador.garlador;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Sends debug data or an error report to the backend.
 */
class DebugDataUploadTask implements Runnable {
    final ApiClient server;
    final long queueTime;
    final Request request;
    final String data;

    DebugDataUploadTask(ApiClient server, long queueTime, Request request, String data) {
        this.server = server;
        this.queueTime = queueTime;
        this.request = request;
        this.data = data;
    }

    @Override
    public void run() {
        Diagnostics.startAction("http");
        Response response = null;
        try {
            Diagnostics.recordQueueWait(queueTime);
            // This counts the string's characters, which for non-ASCII text is fewer than the
            // bytes sent.
            Diagnostics.putInt("size", data.length());
            response = server.httpClient.newCall(request).execute();
            if (!response.isSuccessful()) {
                Diagnostics.logVerbose("Failed to submit debug data, got %d", response.code());
            }
        } catch (IOException e) {
            Diagnostics.reportError(e);
            Diagnostics.warn("Failed to submit debug data: %s", e.getMessage());
        } finally {
            // This runs after success, failure or an exception, so the response is closed and the
            // action ended on every path.
            GarladorUtils.closeQuietly(response);
            Diagnostics.endAction();
        }
    }
}
