/*
 * Only a contract: implementers hold the session state and act on each of the four lifecycle
 * calls.
 */
package co.garlador.garlador;

/**
 * What the session does as the app's activities come and go: start when the app is started or
 * resumed, flush when it pauses, finish when its last activity stops.
 */
interface SessionLifecycle {
    void start();

    void stop();

    void flush();

    void finish();
}
