/*
 * Builds a share-dismissed event carrying the share id and channel; the private constructor leaves
 * create as the only way to make one.
 */
package co.garlador.garlador;

/**
 * The share dialog was closed without choosing a target.
 */
class NoTargetShareEvent extends ShareEvent {
    private NoTargetShareEvent(String sessionId, String shareId, String channel) {
        super("share-dismissed", sessionId);
        data.sharingId = shareId;
        data.channel = channel;
    }

    static NoTargetShareEvent create(String sessionId, String shareId, String channel) {
        return new NoTargetShareEvent(sessionId, shareId, channel);
    }
}
