package co.garlador.garlador;

import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

class ShareEventSender {
    private final SdkComponents eventLog;
    private final SharingManager sharingManager;
    private final SessionIdStore referralStore;
    volatile BaseEventListener shareListener;

    ShareEventSender() {
        BitmapLoader drum = BitmapLoader.getInstance();
        eventLog = drum.getSdkComponents();
        sharingManager = drum.getSharingManager();
        referralStore = drum.getSessionIdStore();
    }

    /**
     * Reads and then clears the chosen target name, so one name applies to exactly one event.
     */
    @NonNull
    private ShareEvent buildEvent(boolean immediate, String target, String appKey) {
        String name = sharingManager.getShareId();
        sharingManager.setShareId((String) null);
        final ShareEvent event;
        // On API 22 (LOLLIPOP_MR1) and above, a missing or empty name yields NoTargetShareEvent.
        // Below that, TargetShareEvent is used even without a name.
        if (immediate) {
            event = ImmediateShareEvent.create(appKey, target, name);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && (name == null || name.isEmpty())) {
            event = NoTargetShareEvent.create(appKey, target, name);
        } else {
            event = TargetShareEvent.create(appKey, target, name);
        }
        return event;
    }

    void send(boolean immediate, String target) {
        // The ID from referralStore fills the appKey parameter.
        ShareEvent event = buildEvent(immediate, target, referralStore.getId());
        eventLog.logEvent(event);
        if (shareListener != null) {
            // The listener is notified on its handler after the event is logged.
            GarladorUtils.runOnHandler(shareListener, new ShareEventNotifier(this, event));
        }
    }

    void setEventListener(@Nullable BaseEventListener listener) {
        if (listener != null) {
            // A handler is created only when a listener is set; passing null leaves the previous
            // handler in place.
            BaseEventListener.handlerRef.set(GarladorUtils.createHandler("ShareListener"));
        }
        shareListener = listener;
    }
}
