/*
 * Adapts the typed EventListener callbacks to the older list-based listener. Each callback builds
 * one Event of the matching EventType and hands it to the wrapped listener as a one-element list.
 */
package co.garlador.garlador;

import android.support.annotation.NonNull;

import java.util.Collections;

/**
 * Converts {@link EventListener} callbacks into lists of {@link Event}s
 * for an {@link Garlador.OnEventsReceivedListener}.
 */
final class EventsListenerAdapter extends EventListener {

    final Garlador.OnEventsReceivedListener listener;

    EventsListenerAdapter(Garlador.OnEventsReceivedListener listener) {
        this.listener = listener;
    }

    @Override
    public void linkClicked(@NonNull LinkClickedEvent event) {
        // String concatenation turns a null path into the text null instead of passing null on.
        Event legacyEvent = new Event(EventType.LINK_CLICKED,
                false,
                "" + event.getUrl().getPath(),
                event.getReferralCode());
        listener.onEventsReceived(Collections.singletonList(legacyEvent));
    }

    @Override
    public void receivedShareOpened(@NonNull ReceivedShareOpenedEvent event) {
        Share share = event.getShare();
        ReferralCode referralCode = null;
        String shareUrlPath = null;

        // With no share, the referral code stays null and the path becomes the text null, so the
        // event is still delivered.
        if (share != null) {
            shareUrlPath = share.getUrl().getPath();
            referralCode = share.getReferralCode();
        }

        Event legacyEvent = new Event(EventType.RECEIVED_SHARE_OPENED,
                event.isFirstSession(),
                "" + shareUrlPath, referralCode);
        // The share and creation time are set after construction, and the sender id goes into the
        // data map under senderUserId.
        legacyEvent.setShare(share);
        legacyEvent.setCreatedAt(event.getCreatedAt());
        legacyEvent.getData().put("senderUserId", event.getSenderUserId());
        listener.onEventsReceived(Collections.singletonList(legacyEvent));
    }

    @Override
    public void sentShareOpened(@NonNull SentShareOpenedEvent event) {
        Share share = event.getShare();
        ReferralCode referralCode = null;
        String shareUrlPath = null;

        if (share != null) {
            shareUrlPath = share.getUrl().getPath();
            referralCode = share.getReferralCode();
        }

        Event legacyEvent = new Event(EventType.SENT_SHARE_OPENED,
                event.isFirstSession(),
                "" + shareUrlPath, referralCode);
        legacyEvent.setShare(share);
        legacyEvent.setCreatedAt(event.getCreatedAt());
        // This matches receivedShareOpened except for the event type and the receiverUserId key.
        legacyEvent.getData().put("receiverUserId", event.getReceiverUserId());
        listener.onEventsReceived(Collections.singletonList(legacyEvent));
    }
}
