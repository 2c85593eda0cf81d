/*
 * Wraps one captureSync call for a view and config so it can be queued. A RuntimeException is
 * logged instead of escaping into the thread that runs the task.
 */
package co.garlador.garlador;

import android.view.View;

/**
 * Captures one frame that the app asked for, on the recording thread.
 */
class CaptureFrameTask implements Runnable {
    private final RecordingManager manager;
    private final View view;
    private final RecordingConfig config;
    private final boolean forceAdd;

    CaptureFrameTask(RecordingManager manager, View view, RecordingConfig config, boolean forceAdd) {
        this.manager = manager;
        this.view = view;
        this.config = config;
        this.forceAdd = forceAdd;
    }

    @Override
    public void run() {
        try {
            manager.captureSync(view, config, forceAdd);
        } catch (RuntimeException e) {
            Diagnostics.logException(e);
        }
    }
}
