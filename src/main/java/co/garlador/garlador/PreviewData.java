/*
 * Holds a recording's frame paths and a playback cursor. create builds the list from the overflow
 * strategy and posts a PreviewLastFrameTask to a shared worker thread. getNextFrame first waits on
 * ready, then steps the cursor under the instance lock.
 */
package co.garlador.garlador;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The frames of a recording as a preview plays them: each shown for one playback frame, the last
 * one for the recording's last-frame delay. The frame list is refreshed once captures still
 * queued have run; readers wait for that at most 2 s.
 */
@Keep
public class PreviewData {
    /**
     * One thread serves all previews, so their tasks run one at a time.
     */
    private static final Handler worker = GarladorUtils.createHandlerThread("Preview");

    PreviewFrame[] frames;
    final int lastFrameDelayMs;
    final CountDownLatch ready = new CountDownLatch(1);
    private final int frameDelayMs;
    private int index = -1;
    private volatile boolean repeat = true;

    private PreviewData(int frameDelayMs, int lastFrameDelayMs) {
        this.frameDelayMs = frameDelayMs;
        this.lastFrameDelayMs = lastFrameDelayMs;
    }

    @NonNull
    static PreviewData create(@NonNull Context context, @NonNull Recording recording) {
        final List<File> files = recording.overflowStrategy().getFrameFiles();
        // Integer division: 15 frames a second gives 66 ms a frame, and a rate of 0 throws
        // ArithmeticException.
        final PreviewData data = new PreviewData(1000 / recording.adjustedPlaybackFrameRate(), recording.lastFrameDelayMs());
        data.loadFrames(files);
        worker.post(new PreviewLastFrameTask(System.nanoTime(), files, recording, data,
                recording.lastFrameOverlay(), context));
        return data;
    }

    synchronized void loadFrames(@NonNull List<File> files) {
        frames = new PreviewFrame[files.size()];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = new PreviewFrame(files.get(i).getAbsolutePath(),
                    i == frames.length - 1 ? lastFrameDelayMs : frameDelayMs);
        }
        // Keeps the cursor inside a shorter list: index 7 with 5 frames becomes 4, and an empty
        // list makes it -1.
        index = Math.min(index, frames.length - 1);
    }

    @Keep
    public synchronized int getNumberOfFrames() {
        return frames.length;
    }

    /** Whether playback starts over after the last frame; it does unless set otherwise. */
    @Keep
    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }

    synchronized PreviewFrame currentFrame() {
        // Before the first step index is -1, so this returns frame 0; it needs at least one frame.
        return frames[Math.max(index, 0)];
    }

    /**
     * Moves to the next frame; null when there is none, or at the end when not repeating.
     */
    @Nullable
    PreviewFrame getNextFrame() {
        try {
            // The wait result is ignored, so after a timeout, or an interrupt with the flag
            // restored, playback goes on with the current list. Waiting outside the lock leaves
            // loadFrames free to run.
            ready.await(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        synchronized (this) {
            if (frames.length == 0 || (index + 1 >= frames.length && !repeat)) {
                return null;
            }
            // With 5 frames and repeat on, index 4 wraps to 0.
            index = (index + 1) % frames.length;
            return frames[index];
        }
    }

    /** Playback starts again from the first frame. */
    synchronized void restart() {
        index = -1;
    }
}
