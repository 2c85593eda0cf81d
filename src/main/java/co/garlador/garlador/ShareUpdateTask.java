/*
 * Runs on a worker: it builds a GET of /shares with the queued referral codes joined by commas,
 * executes it with the ApiClient's OkHttp client, parses the reply with the client's serializer
 * and passes the data list to the callback. A failed request, status or parse is logged and the
 * callback is not called. Each run sits inside a diagnostics action named http that finally always
 * ends.
 */
package co.garlador.garlador;

import android.net.Uri;

import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Asks the backend for the current state of shares, named by their referral codes, and hands the
 * shares it knows to the callback.
 */
class ShareUpdateTask implements Runnable {
    /**
     * Gson needs the generic type at runtime; the anonymous TypeToken subclass keeps Map<String,
     * List<Share>>, matching a reply whose data key holds the list.
     */
    private static final Type SHARES_TYPE = new TypeToken<Map<String, List<Share>>>() {}.getType();

    final ApiClient server;
    final long queueTime;
    final Queue<String> codes;
    final Garlador.ShareCallback callback;

    ShareUpdateTask(ApiClient server, long queueTime, Queue<String> codes, Garlador.ShareCallback callback) {
        this.server = server;
        this.queueTime = queueTime;
        this.codes = codes;
        this.callback = callback;
    }

    @Override
    public void run() {
        Diagnostics.startAction("http");
        Response response = null;
        try {
            Diagnostics.recordQueueWait(queueTime);
            // The second argument lets Uri.encode leave commas alone, so codes a and b give
            // ids=a,b while other reserved characters inside a code are escaped.
            final String url = server.baseUrl + "/shares?ids=" + Uri.encode(GarladorUtils.join(codes, ","), ",");
            response = server.httpClient.newCall(new Request.Builder().url(url).build()).execute();
            // A non-2xx status is logged and returns early; finally still closes the response and
            // ends the action.
            if (!response.isSuccessful()) {
                Diagnostics.logVerbose("Failed to update shares, got %d", response.code());
                return;
            }
            Map<String, List<Share>> reply = null;
            try {
                // A JSON error is reported and leaves reply null, so the callback is skipped; an
                // IOException while reading the body goes to the outer catch.
                reply = server.serializer.fromJson(response.body().string(), SHARES_TYPE);
            } catch (JsonParseException e) {
                Diagnostics.reportError(e);
            }
            // A reply with no data key, or a null value under it, also ends without a callback.
            if (reply != null && reply.get("data") != null) {
                final List<Share> shares = reply.get("data");
                // The backend holds these shares, so they count as submitted.
                for (Share share : shares) {
                    share.setSubmitted(true);
                }
                callback.shares(shares);
            }
        } catch (IOException e) {
            Diagnostics.reportError(e);
            Diagnostics.warn("Failed to update shares: %s", e.getMessage());
        } finally {
            GarladorUtils.closeQuietly(response);
            Diagnostics.endAction();
        }
    }
}
