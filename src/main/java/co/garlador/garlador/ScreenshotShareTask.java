/*
 * Captures a single-frame screenshot of a view and opens the share flow for it. It captures
 * synchronously under a fixed recording id, then starts the share with a config that points at
 * that same id, so the share uses the frame just recorded. Runtime failures are logged rather than
 * thrown, and the diagnostics action always ends.
 */
package co.garlador.garlador;

import android.app.Activity;
import android.view.View;

class ScreenshotShareTask implements Runnable {

    final Garlador garlador;
    /**
     * Passed to recordQueueWait at the start of run.
     */
    final long startTime;
    final RecordingConfig recordingConfig;
    final View view;
    final ShareConfig shareConfig;
    final Activity activity;

    ScreenshotShareTask(Garlador garlador,
                        long startTime,
                        RecordingConfig recordingConfig,
                        View view,
                        ShareConfig shareConfig,
                        Activity activity) {
        this.garlador = garlador;
        this.startTime = startTime;
        this.recordingConfig = recordingConfig;
        this.view = view;
        this.shareConfig = shareConfig;
        this.activity = activity;
    }

    @Override
    public void run() {
        Diagnostics.startAction("share-screenshot.async");
        try {
            Diagnostics.recordQueueWait(startTime);

            // Automatically takes one frame
            RecordingConfig finalRecordingConfig = recordingConfig != null ? recordingConfig : new RecordingConfig();
            // maxFrames(1) and the fixed id are applied to the caller's config, or to a new one
            // when none was given.
            finalRecordingConfig
                    .maxFrames(1)
                    .id("co.garlador.garlador.ScreenshotRecordingId");
            garlador.recordingManager
                    .captureSync(
                            view,
                            finalRecordingConfig,
                            false);

            ShareConfig finalConfig = shareConfig != null ? shareConfig : new ShareConfig();
            // Share the screenshot recording
            finalConfig
                    .recordingId("co.garlador.garlador.ScreenshotRecordingId");

            // The screenshot title is used only when neither the manager's config nor this config
            // has a title.
            if (garlador.sharingManager.getShareConfig().modalTitle == null) {
                // Default title for screenshots when no title is configured
                if (finalConfig.modalTitle == null) {
                    finalConfig.modalTitle("Share screenshot");
                }
            }

            garlador.sharingManager.startShare(activity, finalConfig, garlador.baseUri, null, null);

            // The callback is set only after startShare returns, and it receives this task.
            garlador.sharingManager.setShareCallback(new ScreenshotShareCallback(this));
        } catch (RuntimeException ex) {
            Diagnostics.logException(ex);
        } finally {
            Diagnostics.endAction();
        }
    }
}
