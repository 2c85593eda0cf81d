/*
 * Holds a listener and an id so the call can be posted as a Runnable; run makes one call and
 * catches nothing.
 */
package co.garlador.garlador;

/**
 * Tells the app's {@link Garlador.OnUserIdReceivedListener} the user id, on the thread that set it.
 */
class UserIdNotifier implements Runnable {
    private final Garlador.OnUserIdReceivedListener listener;
    private final String userId;

    UserIdNotifier(Garlador.OnUserIdReceivedListener listener, String userId) {
        this.listener = listener;
        this.userId = userId;
    }

    @Override
    public void run() {
        listener.onUserIdReceived(userId);
    }
}
