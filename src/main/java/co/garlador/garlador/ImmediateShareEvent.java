/*
 * Builds a share-completed event carrying the share id and channel; the constructor is private, so
 * create is the only way to make one.
 */
package co.garlador.garlador;

/**
 * A share finished on a device that does not tell which target was chosen.
 */
class ImmediateShareEvent extends ShareEvent {
    private ImmediateShareEvent(String sessionId, String shareId, String channel) {
        super("share-completed", sessionId);
        data.sharingId = shareId;
        data.channel = channel;
    }

    static ImmediateShareEvent create(String sessionId, String shareId, String channel) {
        return new ImmediateShareEvent(sessionId, shareId, channel);
    }
}
