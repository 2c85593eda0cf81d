/*
 * A ShareEvent of type session-ended; the constructor is private, so callers build it through
 * create.
 */
package co.garlador.garlador;

/**
 * The app went to the background and the session ended.
 */
class SessionEndEvent extends ShareEvent {
    private SessionEndEvent(String sessionId) {
        super("session-ended", sessionId);
    }

    static SessionEndEvent create(String sessionId) {
        return new SessionEndEvent(sessionId);
    }
}
