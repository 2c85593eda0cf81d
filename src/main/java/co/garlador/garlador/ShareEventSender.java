/*
 * Logs one share event per call to send(), choosing the event type from whether the share was
 * immediate, from the pending target name and from the API level. If a listener is set, it is also
 * notified on a dedicated handler. The target name is read from SharingManager and cleared as each
 * event is built.
 */
package co.garlador.garlador;

import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

class ShareEventSender {
    private final SdkComponents eventLog;
    private final SharingManager sharingManager;
    private final SessionIdStore sessionIdStore;
    volatile BaseEventListener eventListener;

    ShareEventSender() {
        BitmapLoader bitmapLoader = BitmapLoader.getInstance();
        eventLog = bitmapLoader.getSdkComponents();
        sharingManager = bitmapLoader.getSharingManager();
        sessionIdStore = bitmapLoader.getSessionIdStore();
    }

    @NonNull
    private ShareEvent buildEvent(boolean immediate, String shareId, String sessionId) {
        String name = sharingManager.getShareTargetName();
        // Clearing the name means a later share cannot reuse this share's target.
        sharingManager.setShareTargetName(null);
        final ShareEvent event;
        if (immediate) {
            event = ImmediateShareEvent.create(sessionId, shareId, name);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && (name == null || name.isEmpty())) {
            event = NoTargetShareEvent.create(sessionId, shareId, name);
        } else {
            event = TargetShareEvent.create(sessionId, shareId, name);
        }
        return event;
    }

    void send(boolean immediate, String shareId) {
        ShareEvent event = buildEvent(immediate, shareId, sessionIdStore.getId());
        eventLog.logEvent(event);
        // Notification happens on the listener handler, not on the thread that calls send().
        if (eventListener != null) {
            GarladorUtils.runOnHandler(eventListener, new ShareEventNotifier(this, event));
        }
    }

    void setEventListener(@Nullable BaseEventListener listener) {
        if (listener != null) {
            // The handler is set in the shared handlerRef before the listener becomes visible
            // through the volatile field.
            BaseEventListener.handlerRef.set(GarladorUtils.createHandler("ShareListener"));
        }
        eventListener = listener;
    }
}
