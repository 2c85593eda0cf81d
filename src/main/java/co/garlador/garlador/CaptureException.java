/*
 * A checked exception, so callers of the capture code must handle it. It carries only a message.
 */
package co.garlador.garlador;

/**
 * A view could not be prepared for capture.
 */
class CaptureException extends Exception {
    CaptureException(String message) {
        super(message);
    }
}
