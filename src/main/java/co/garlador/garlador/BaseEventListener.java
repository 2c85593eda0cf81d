package co.garlador.garlador;

import android.support.annotation.Keep;

/**
 * Base of the listeners that get events from the SDK, see {@link EventListener}.
 */
@Keep
public abstract class BaseEventListener implements HandlerHolder {
    /**
     * Called on the listener's handler for each share event that is logged.
     */
    void onShareEvent(ShareEvent event) {
    }
}
