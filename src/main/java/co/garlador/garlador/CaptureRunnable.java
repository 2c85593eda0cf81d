/*
 * prepare() loads a view and either a recording or a config. run() captures with the recording
 * when one is set, otherwise with the config, then returns itself to runnablePool. An instance
 * must not be prepared again before it is back in the pool.
 */
package co.garlador.garlador;

import android.view.View;

/**
 * A pooled capture of one frame on the recording thread; it goes back to the pool when done.
 */
class CaptureRunnable implements Runnable {
    private final RecordingManager manager;
    private View view;
    private RecordingConfig config;
    private Recording recording;
    private boolean forceTrigger;

    CaptureRunnable(RecordingManager manager) {
        this.manager = manager;
    }

    void prepare(View view, RecordingConfig config, Recording recording, boolean forceTrigger) {
        this.view = view;
        this.config = config;
        this.recording = recording;
        this.forceTrigger = forceTrigger;
    }

    @Override
    public void run() {
        try {
            if (recording != null) {
                manager.captureSync(view, recording, forceTrigger);
            } else {
                manager.captureSync(view, config, forceTrigger);
            }
        } catch (RuntimeException e) {
            Diagnostics.logException(e);
        } finally {
            // Clearing the fields before pooling means an idle task holds no view or recording.
            prepare(null, null, null, false);
            manager.runnablePool.offer(this);
        }
    }
}
