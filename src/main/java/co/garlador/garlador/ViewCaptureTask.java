package co.garlador.garlador;

import android.view.View;

/**
 * Capture loop that reschedules itself on the recording's scheduler until the recording's
 * callbacks there are cleared.
 */
class ViewCaptureTask implements Runnable {
    final Recording recording;
    private final RecordingManager manager;
    private final View view;

    public ViewCaptureTask(Recording recording, View view) {
        this.recording = recording;
        this.view = view;
        manager = BitmapLoader.getInstance().getRecordingManager();
    }

    @Override
    public void run() {
        try {
            manager.captureAsync(view, recording, false);
            // Reposts every 1000 / frameRate ms using integer division, so 30 fps gives 33 ms. If
            // captureAsync throws, the repost is skipped and the loop ends.
            recording.postDelayed(this, 1000 / recording.config.getFrameRate());
        } catch (RuntimeException e) {
            Diagnostics.logException(e);
        }
    }
}
