/*
 * Both methods lock the store, so concurrent getId calls share one id, and after reset the next
 * call makes a new random one.
 */
package co.garlador.garlador;

/**
 * The id of the current session, made when first asked for and forgotten when the session ends.
 */
class SessionIdStore {
    private String id;

    synchronized String getId() {
        if (id == null) {
            id = GarladorUtils.randomString(16);
        }
        return id;
    }

    synchronized void reset() {
        id = null;
    }
}
