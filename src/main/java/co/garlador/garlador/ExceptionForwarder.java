/*
 * Uncaught-exception handler for helper threads: a WrappedException is first handed to the main
 * thread's handler, and each exception is also passed to Diagnostics.logExceptionInThread with its
 * thread.
 */
package co.garlador.garlador;

import android.os.Looper;

final class ExceptionForwarder implements Thread.UncaughtExceptionHandler {

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        if (e instanceof WrappedException) {
            Looper.getMainLooper().getThread().getUncaughtExceptionHandler().uncaughtException(t, e);
        }

        Diagnostics.logExceptionInThread(e, t);
    }
}
