/*
 * Refreshes a recording's preview once pending captures settle and places the final frame, with
 * its optional overlay, in the preview's last slot. It compares the frame list seen when the task
 * was made with the list returned after waiting up to 2000 ms, and reloads the preview frames only
 * if the two differ. It then replaces the last PreviewFrame while holding the lock on previewData.
 * The finally block counts down previewData.ready, so waiters are released even for an empty frame
 * list or a logged RuntimeException.
 */
package co.garlador.garlador;

import android.content.Context;

import java.io.File;
import java.util.List;

final class PreviewLastFrameTask implements Runnable {

    final long startTime;
    final List<File> framesBefore;
    final Recording recording;
    final PreviewData previewData;
    final FrameOverlay overlay;
    final Context context;

    PreviewLastFrameTask(long startTime, List<File> framesBefore, Recording recording, PreviewData previewData, FrameOverlay overlay, Context context) {
        this.startTime = startTime;
        this.framesBefore = framesBefore;
        this.recording = recording;
        this.previewData = previewData;
        this.overlay = overlay;
        this.context = context;
    }

    @Override
    public void run() {
        Diagnostics.startAction("preview-last-frame");
        try {
            Diagnostics.recordQueueWait(this.startTime);

            Diagnostics.putInt("frames_pre", framesBefore.size());
            Diagnostics.putString("first_frame_pre", framesBefore.isEmpty() ? null : framesBefore.get(0).getName());
            // takeFrames waits up to 2000 ms for pending captures, and on timeout it still returns
            // whatever frames exist.
            final List<File> frames = recording.takeFrames(2000L);

            Diagnostics.putInt("frames_post", frames.size());
            Diagnostics.putString("first_frame_post", frames.isEmpty() ? null : frames.get(0).getName());

            // Reload the preview frames only if they changed while waiting
            boolean changed = false;
            // List equality compares files one by one in order, so an added frame or a shifted
            // window counts as a change.
            if (!framesBefore.equals(frames)) {
                changed = true;
                previewData.loadFrames(frames);
            }
            Diagnostics.putBoolean("frames_changed", changed);

            if (frames.isEmpty()) {
                // With no frames there is no last frame to place, but finally still counts the
                // latch down.
                return;
            }

            File lastFrame = frames.get(frames.size() - 1);
            if (overlay != null) {
                lastFrame = overlay.applyLastFrame(context, lastFrame);
            }

            // Replace the last preview frame with the (possibly overlaid) last captured frame
            synchronized (previewData) {
                PreviewFrame frame = new PreviewFrame(lastFrame.getAbsolutePath(), previewData.lastFrameDelayMs);
                previewData.frames[previewData.getNumberOfFrames() - 1] = frame;
            }
        } catch (RuntimeException exception) {
            Diagnostics.logException(exception);
        } finally {
            previewData.ready.countDown();
            Diagnostics.endAction();
        }
    }
}
