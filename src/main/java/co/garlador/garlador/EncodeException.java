/*
 * Checked exception for a failed encode, carrying a message and optionally the underlying cause.
 */
package co.garlador.garlador;

/**
 * A recording could not be encoded.
 */
class EncodeException extends Exception {
    EncodeException(String message) {
        super(message);
    }

    EncodeException(String message, Throwable cause) {
        super(message, cause);
    }
}
