/*
 * A share-started ShareEvent that also stores the share id in data.sharingId; it is built through
 * create.
 */
package co.garlador.garlador;

/**
 * The share dialog was shown for a share.
 */
class ShareStartedEvent extends ShareEvent {
    private ShareStartedEvent(String sessionId, String shareId) {
        super("share-started", sessionId);
        data.sharingId = shareId;
    }

    static ShareStartedEvent create(String sessionId, String shareId) {
        return new ShareStartedEvent(sessionId, shareId);
    }
}
