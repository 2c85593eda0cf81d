package co.garlador.garlador;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

class SessionTracker implements SessionLifecycle {
    @NonNull private final Uri uri;
    private final SharedPreferences preferences;
    private final SdkComponents sessionManager;
    private final RecordingManager eventLog;
    private final SessionIdStore referralStore;
    private boolean started;

    /**
     * The field names don't match their types: sessionManager holds the event log and eventLog
     * holds the RecordingManager.
     */
    SessionTracker(@NonNull Context context, @NonNull Uri uri) {
        BitmapLoader drum = BitmapLoader.getInstance(context);
        sessionManager = drum.getSdkComponents();
        eventLog = drum.getRecordingManager();
        referralStore = drum.getSessionIdStore();
        preferences = drum.getPreferences();
        this.uri = uri;
    }

    @Override
    public void start() {
        // Logs a start event only the first time, or again after finish() has cleared started.
        startSession(null, false);
    }

    @Override
    public void stop() {

    }

    @Override
    public void flush() {
        // Only stops the recording manager and waits for it; the event log is not flushed here.
        eventLog.stopAndWait();
    }

    @Override
    public void finish() {
        // The end event is logged and flushed under the current ID before the ID store is reset.
        SessionEndEvent event = SessionEndEvent.create(referralStore.getId());
        sessionManager.logEvent(event);
        sessionManager.flush();
        referralStore.reset();
        started = false;
        eventLog.stopAndWait();
        preferences.edit()
                .putLong("garlador-local-time-offset", ClockSync.getOffset())
                .apply();
    }

    void startSession(@Nullable Uri deepLink, boolean restart) {
        // restart forces a new start event even while a session is already running.
        if (restart || !started) {
            SessionStartedEvent event = SessionStartedEvent.create(referralStore.getId(), uri, deepLink);
            sessionManager.logEvent(event);
        }
        started = true;
    }
}
