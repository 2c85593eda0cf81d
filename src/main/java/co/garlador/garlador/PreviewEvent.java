/*
 * Builds a preview event for the current session, dated by the given time in epoch milliseconds
 * rather than by its creation time.
 */
package co.garlador.garlador;

import java.util.Date;

/**
 * A preview of a recording was shown.
 */
class PreviewEvent extends ShareEvent {
    private PreviewEvent(long time) {
        super("preview", BitmapLoader.getInstance().getSessionIdStore().getId());
        createdAt = new Date(time);
    }

    static PreviewEvent create(long time) {
        return new PreviewEvent(time);
    }
}
