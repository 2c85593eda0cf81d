/*
 * Turns lifecycle callbacks into session events. start() logs one session-started event per
 * session, and finish() logs the end event, flushes the log, resets the session id and stops
 * recording. The started flag links the two: finish() clears it so that the next start() logs a
 * new start event.
 */
package co.garlador.garlador;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

class SessionTracker implements SessionLifecycle {
    @NonNull private final Uri uri;
    private final SharedPreferences preferences;
    private final SdkComponents eventLog;
    private final RecordingManager recordingManager;
    private final SessionIdStore sessionIdStore;
    private boolean started;

    SessionTracker(@NonNull Context context, @NonNull Uri uri) {
        BitmapLoader bitmapLoader = BitmapLoader.getInstance(context);
        eventLog = bitmapLoader.getSdkComponents();
        recordingManager = bitmapLoader.getRecordingManager();
        sessionIdStore = bitmapLoader.getSessionIdStore();
        preferences = bitmapLoader.getPreferences();
        this.uri = uri;
    }

    @Override
    public void start() {
        // Logs a start event only if none has been logged since the last finish().
        startSession(null, false);
    }

    @Override
    public void stop() {

    }

    @Override
    public void flush() {
        recordingManager.stopAndWait();
    }

    @Override
    public void finish() {
        // The end event is logged and flushed under the current id before reset(), so the next
        // session gets a new id.
        SessionEndEvent event = SessionEndEvent.create(sessionIdStore.getId());
        eventLog.logEvent(event);
        eventLog.flush();
        sessionIdStore.reset();
        started = false;
        recordingManager.stopAndWait();
        // Persists the current clock offset when the session ends.
        preferences.edit()
                .putLong("garlador-local-time-offset", ClockSync.getOffset())
                .apply();
    }

    void startSession(@Nullable Uri deepLink, boolean restart) {
        // With restart true, a new start event is logged even if the session has already started.
        if (restart || !started) {
            SessionStartedEvent event = SessionStartedEvent.create(sessionIdStore.getId(), uri, deepLink);
            eventLog.logEvent(event);
        }
        started = true;
    }
}
