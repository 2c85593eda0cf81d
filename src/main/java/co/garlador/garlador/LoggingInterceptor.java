/*
 * Times each request around chain.proceed, then logs the method, URL, status and time with the
 * connect time from HttpBehaviors, and records the status and duration in Diagnostics.
 */
package co.garlador.garlador;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Logs each request with its status and time, and puts them into the current diagnostics action.
 */
class LoggingInterceptor implements Interceptor {
    private final HttpBehaviors behaviors;

    LoggingInterceptor(HttpBehaviors behaviors) {
        this.behaviors = behaviors;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        final Request request = chain.request();
        final long start = System.nanoTime();
        final Response response = chain.proceed(request);
        // The time covers later interceptors and the network up to the response headers. The body
        // is not read here, and a thrown IOException skips the logging.
        final long tookMs = (System.nanoTime() - start) / 1000000L;
        Diagnostics.logVerbose("%s %s: %d in %d ms (connecting %d ms)", request.method(), request.url(),
                response.code(), tookMs, behaviors.connectMillis);
        Diagnostics.putInt("status", response.code());
        Diagnostics.putLong("requestMs", tookMs);
        return response;
    }
}
