/*
 * Uploads one encoded media file for a share to the server's /gifs endpoint as the body of a POST,
 * with the share and media ids in the query string. The call runs synchronously on whatever thread
 * runs the task. A 5xx answer or an IOException hands the file and share to the server's
 * onUploadFailed. The finally block then tries to delete the local file and closes the response
 * through closeQuietly, which is also reached with a null response when execute throws.
 */
package co.garlador.garlador;

import java.io.File;
import java.io.IOException;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

class GifUploadTask implements Runnable {
    final ApiClient server;
    final long queueTime;
    final Share share;
    final ShareMediaType mediaType;
    final File file;

    GifUploadTask(ApiClient server, long queueTime, Share share, ShareMediaType mediaType, File file) {
        this.server = server;
        this.queueTime = queueTime;
        this.share = share;
        this.mediaType = mediaType;
        this.file = file;
    }

    @Override
    public void run() {
        Diagnostics.startAction("http");
        Response response = null;
        try {
            // Recorded before any network work, so the reported wait covers only the time spent
            // queued, not the upload.
            Diagnostics.recordQueueWait(queueTime);

            // Ids are appended as they are, e.g. share id abc and media id 7 give
            // /gifs?shareId=abc&mediaId=7.
            final String path = "/gifs" +
                    "?shareId=" + share.getShareId() +
                    "&mediaId=" + share.getMediaId();

            Request request = new Request.Builder()
                    .url(server.baseUrl + path)
                    .post(RequestBody.create(MediaType.parse(mediaType.mimeType), file))
                    .build();

            response = server.httpClient.newCall(request).execute();

            // Only 5xx responses and IO failures pass the file and share to onUploadFailed. Other
            // unsuccessful responses are not acted on.
            if (!response.isSuccessful() && response.code() >= 500) {
                Diagnostics.logVerbose("Failed to upload media, got %d", response.code());
                server.onUploadFailed(file, share);
            }
        } catch (IOException e) {
            Diagnostics.reportError(e);
            Diagnostics.warn("Failed to upload media: %s", e.getMessage());
            server.onUploadFailed(file, share);
        } finally {
            // This runs on every path, including after onUploadFailed has been handed the same
            // file; a failed delete is only logged.
            if (!file.delete()) {
                Diagnostics.logVerbose("Failed to delete upload file: %s", file.getAbsolutePath());
            }

            GarladorUtils.closeQuietly(response);
            Diagnostics.endAction();
        }
    }
}
