/*
 * A share-target-chosen ShareEvent carrying the share id and channel in data; ShareEventAdapter
 * reports it as a completed share.
 */
package co.garlador.garlador;

/**
 * The user chose a target for the share, named by channel.
 */
class TargetShareEvent extends ShareEvent {
    private TargetShareEvent(String sessionId, String shareId, String channel) {
        super("share-target-chosen", sessionId);
        data.sharingId = shareId;
        data.channel = channel;
    }

    static TargetShareEvent create(String sessionId, String shareId, String channel) {
        return new TargetShareEvent(sessionId, shareId, channel);
    }
}
