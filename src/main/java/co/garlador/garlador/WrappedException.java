package co.garlador.garlador;

import android.support.annotation.Keep;

/** Wrapper for exceptions that occur whilst running callbacks. */
@Keep
class WrappedException extends RuntimeException {
    WrappedException(final Throwable cause) {
        // The cause's message is copied into this message, and the cause is kept for its stack
        // trace.
        super("Got exception while running a callback. See \"Caused by...\" below for the full" +
                " stacktrace: " + cause.getLocalizedMessage(), cause);
    }
}
