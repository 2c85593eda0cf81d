/*
 * Runnable that hands one event object to the matching EventListener method, chosen by the
 * object's runtime type.
 */
package co.garlador.garlador;

/**
 * Hands one link or share-opened event to the app's {@link EventListener}, on the listener's
 * handler.
 */
class EventListenerNotifier implements Runnable {
    private final EventListener listener;
    private final Object event;

    EventListenerNotifier(EventListener listener, Object event) {
        this.listener = listener;
        this.event = event;
    }

    @Override
    public void run() {
        // The three instanceof tests are exclusive; an object of any other type is dropped, with
        // no call and no error.
        if (event instanceof LinkClickedEvent) {
            listener.linkClicked((LinkClickedEvent) event);
        } else if (event instanceof SentShareOpenedEvent) {
            listener.sentShareOpened((SentShareOpenedEvent) event);
        } else if (event instanceof ReceivedShareOpenedEvent) {
            listener.receivedShareOpened((ReceivedShareOpenedEvent) event);
        }
    }
}
