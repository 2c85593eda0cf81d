/*
 * Times connection setup for LoggingInterceptor: connectStart stamps the start, and connectEnd
 * stores the elapsed milliseconds in connectMillis.
 */
package co.garlador.garlador;

import java.net.InetSocketAddress;
import java.net.Proxy;

import okhttp3.Call;
import okhttp3.EventListener;
import okhttp3.Protocol;

/**
 * Watches the client's connections, so that request logs can tell how long connecting took.
 */
class HttpBehaviors extends EventListener {
    private volatile long connectStartNanos;
    /** How long the newest connection took to open, in ms, or -1. */
    volatile long connectMillis = -1;

    @Override
    public void connectStart(Call call, InetSocketAddress address, Proxy proxy) {
        connectStartNanos = System.nanoTime();
    }

    @Override
    public void connectEnd(Call call, InetSocketAddress address, Proxy proxy, Protocol protocol) {
        // Division truncates, so 1,999,999 ns reads as 1 ms. Calls that reuse a pooled connection
        // fire no connect events and leave the previous value in place.
        connectMillis = (System.nanoTime() - connectStartNanos) / 1000000L;
    }
}
