/*
 * Sends a prebuilt share request synchronously and reports the outcome back to the ApiClient. A
 * successful body is parsed from JSON into a ShareUploadResponse. If parsing worked, that response
 * goes to handleShareUploadResponse and then listeners are notified with the share. An
 * unsuccessful code below 500 submits the share again through uploadShare. A 5xx code or an
 * IOException calls shareCallback.onFailure when a callback is set.
 */
package co.garlador.garlador;

import java.io.IOException;
import java.util.Collections;
import com.google.gson.JsonParseException;
import okhttp3.Request;
import okhttp3.Response;

class ShareUploadTask implements Runnable {
    final ApiClient server;
    final long queueTime;
    final Request request;
    final Share share;

    ShareUploadTask(ApiClient server, long queueTime, Request request, Share share) {
        this.server = server;
        this.queueTime = queueTime;
        this.request = request;
        this.share = share;
    }

    @Override
    public void run() {
        Diagnostics.startAction("http");
        Response response = null;
        try {
            Diagnostics.recordQueueWait(queueTime);

            response = server.httpClient.newCall(request).execute();
            if (response.isSuccessful()) {
                ShareUploadResponse shareInfoResponse = null;
                try {
                    // A parse failure is only reported. It leaves shareInfoResponse null, so
                    // neither the handler nor the listeners are called.
                    shareInfoResponse = server.serializer.fromJson(
                            response.body().string(),
                            ShareUploadResponse.class);
                } catch (JsonParseException e) {
                    Diagnostics.reportError(e);
                }

                if (shareInfoResponse != null) {
                    server.handleShareUploadResponse(shareInfoResponse);
                    server.notifyShareUpdate(Collections.singletonList(share));
                }
            } else {
                Diagnostics.logVerbose("Failed to upload share, got %d", response.code());
                // Codes below 500, e.g. 400 or 404, call uploadShare again with the same share;
                // 500 and above go to the failure callback instead.
                if (response.code() < 500) {
                    server.uploadShare(share);
                } else if (server.shareCallback != null) {
                    server.shareCallback.onFailure();
                }
            }
        } catch (IOException e) {
            Diagnostics.reportError(e);
            Diagnostics.warn("Failed to submit share: %s", e.getMessage());

            if (server.shareCallback != null) {
                server.shareCallback.onFailure();
            }
        } finally {
            // Runs on every path; the response is still null here when execute threw.
            GarladorUtils.closeQuietly(response);
            Diagnostics.endAction();
        }
    }
}
