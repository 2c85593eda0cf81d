/*
 * Routes link and share-opened events to the app's EventListener by posting a runnable through
 * GarladorUtils.runOnHandler, and puts undelivered share events back into the event log. Each
 * referral code is stored in SharedPreferences under "garlador-referral-link", and that stored
 * value doubles as the user id. The user id goes to a registered OnUserIdReceivedListener both
 * when the listener is set and whenever a new code arrives. The listener and its handler are
 * volatile, so one thread can set them while codes arrive on another.
 */
package co.garlador.garlador;

import android.content.SharedPreferences;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;

/**
 * Hands what the backend and deep links report to the app's listeners, on the listener's
 * handler, and keeps the referral code and user id that the backend gives this device.
 */
class EventDispatcher implements NotificationListener, ReferralListener {
    /**
     * Whether the app listens to events; without a listener the backend is asked to keep its
     * notifications.
     */
    static volatile boolean hasEventListener = false;

    private final ReferralCodeHolder referralCodeHolder;
    private final SharedPreferences preferences;
    @Nullable
    private final BaseEventListener listener;
    private volatile Garlador.OnUserIdReceivedListener userIdListener;
    @Nullable
    private volatile Handler userIdHandler;

    EventDispatcher(@NonNull ReferralCodeHolder referralCodeHolder, @NonNull SharedPreferences preferences,
                    @Nullable BaseEventListener listener) {
        this.referralCodeHolder = referralCodeHolder;
        this.preferences = preferences;
        this.listener = listener;
        if (listener != null) {
            // The static flag is set here and never reset in this class, so once any dispatcher is
            // built with a listener it stays true.
            hasEventListener = true;
        }
    }

    void notifyEvent(@NonNull LinkClickedEvent event) {
        notifyListener(event);
    }

    @Override
    public void onSentShareOpened(SentShareOpenedEvent event) {
        notifyListener(event);
    }

    @Override
    public void onReceivedShareOpened(ReceivedShareOpenedEvent event) {
        notifyListener(event);
    }

    private void notifyListener(Object event) {
        // Only an EventListener subclass receives events; a null listener or another
        // BaseEventListener subclass gets nothing, and no error is raised.
        if (listener instanceof EventListener) {
            GarladorUtils.runOnHandler(listener, new EventListenerNotifier((EventListener) listener, event));
        }
    }

    /**
     * The referral code is the user id that the backend gave this device.
     */
    @Override
    public void onReferralCode(String referralCode) {
        referralCodeHolder.setCode(referralCode);
        // apply() updates the in-memory preferences at once and writes to disk later, so a
        // following setUserIdListener already reads this code.
        preferences.edit().putString("garlador-referral-link", referralCode).apply();
        notifyUserId(referralCode);
    }

    /**
     * Events that could not be delivered go back into the event log for the next batch.
     */
    @Override
    public void onEvents(List<ShareEvent> events) {
        SdkComponents eventLog = BitmapLoader.getInstance().getSdkComponents();
        for (ShareEvent event : events) {
            eventLog.track(event);
        }
    }

    /**
     * The listener hears the user id at once when it is already known, and again when the backend
     * gives one.
     */
    void setUserIdListener(@NonNull Garlador.OnUserIdReceivedListener userIdListener) {
        // The handler is stored before the listener, so notifyUserId, which reads the listener
        // first, finds the new handler whenever it finds the new listener.
        this.userIdHandler = GarladorUtils.createHandler("OnUserIdReceivedListener");
        this.userIdListener = userIdListener;
        String userId = preferences.getString("garlador-referral-link", null);
        if (userId != null) {
            notifyUserId(userId);
        }
    }

    private void notifyUserId(String userId) {
        // Both volatile fields are read once into locals, so a concurrent setUserIdListener cannot
        // change them between the null checks and the call.
        final Garlador.OnUserIdReceivedListener target = userIdListener;
        if (target == null) {
            return;
        }
        final Handler handler = userIdHandler;
        if (handler == null) {
            // With no handler, the listener runs directly on the thread that delivered the code.
            target.onUserIdReceived(userId);
        } else {
            handler.post(new UserIdNotifier(target, userId));
        }
    }
}
