/*
 * Shares one Handler slot across the process: a field in an interface is implicitly public static
 * final, so every implementer sees the same AtomicReference.
 */
package co.garlador.garlador;

import android.os.Handler;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Listeners and callbacks of the app: their work is posted to the Handler of the thread that set
 * them (see GarladorUtils.runOnHandler); with none, it runs on the calling thread.
 */
interface HandlerHolder {
    AtomicReference<Handler> handlerRef = new AtomicReference<>();
}
