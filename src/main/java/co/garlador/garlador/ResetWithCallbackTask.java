/*
 * Queues manager.stopRecording(callback); the callback, which may be null, is handed to the
 * manager, which decides when it runs.
 */
package co.garlador.garlador;

import android.support.annotation.Nullable;

/**
 * Pauses the current recording and saves it, on the recording thread, then runs the callback.
 */
class ResetWithCallbackTask implements Runnable {
    private final RecordingManager manager;
    @Nullable
    private final Runnable callback;

    ResetWithCallbackTask(RecordingManager manager, @Nullable Runnable callback) {
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public void run() {
        // A RuntimeException from stopRecording is logged and not rethrown, and the callback then
        // runs only if stopRecording reached it.
        try {
            manager.stopRecording(callback);
        } catch (RuntimeException e) {
            Diagnostics.logException(e);
        }
    }
}
