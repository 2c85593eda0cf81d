/*
 * Holds one event and its sender until run; the sender's listener is read at run time, not when
 * the notifier is built.
 */
package co.garlador.garlador;

/**
 * Tells the app's listener about a share event, on the listener's handler.
 */
class ShareEventNotifier implements Runnable {
    private final ShareEventSender sender;
    private final ShareEvent event;

    ShareEventNotifier(ShareEventSender sender, ShareEvent event) {
        this.sender = sender;
        this.event = event;
    }

    @Override
    public void run() {
        final BaseEventListener listener = sender.eventListener;
        // If no listener is set when this runs, the event is dropped.
        if (listener != null) {
            listener.onShareEvent(event);
        }
    }
}
