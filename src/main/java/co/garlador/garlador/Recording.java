/*
 * Holds one screen recording's state: its immutable config, the overflow strategy that stores
 * captured frames, the measured frame rate, the capture size, the creation and finish dates, and
 * the share id. Capture runs as a ViewCaptureTask posted on a static scheduler handler. Each
 * captureFrame call asks the strategy whether to take the frame, grabs it through the ViewCapturer
 * and updates the measured rate. Playback timing comes from that rate: adjustedPlaybackFrameRate
 * scales the configured playback rate, and lastFrameDelayMs falls back on it. stopCapture clears
 * this recording's posts, and finish also sets dateFinished, which isFinished reports.
 */
package co.garlador.garlador;

import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

class Recording implements CaptureSizeListener {

    /**
     * Static, so every recording posts to one scheduler thread. Each recording posts with itself as
     * the token, so stopCapture clears only its own tasks.
     */
    private static final Handler handler = GarladorUtils.createHandlerThread("CaptureScheduler");

    @NonNull
    final ImmutableRecordingConfig config;

    // Guards shareId
    private final transient Object lock = new Object();

    private final BaseOverflowStrategy overflowStrategy;
    private Date dateFinished;
    private Date dateCreated;
    private int width;
    private int height;
    /**
     * The last positive measured capture rate. It starts at the configured frame rate and drives
     * adjustedPlaybackFrameRate.
     */
    private int currentFrameRate;
    private String shareId;

    private transient ViewCapturer screenCapture;
    private final transient FrameRateTracker frameRateTracker;

    Recording(@NonNull ImmutableRecordingConfig config, boolean start) {
        this.config = config;
        currentFrameRate = config.getFrameRate();

        frameRateTracker = new FrameRateTracker(config.getMaxFrames());
        overflowStrategy = config.overflowStrategy;

        // The capturer is RecordingManager's static shared one. setScreenCapture registers this
        // recording as its size listener, so both the size read next and later size changes land
        // in width and height.
        setScreenCapture(RecordingManager.getCapture());
        setSize(screenCapture.getWidth(), screenCapture.getHeight());

        // With start false, dateCreated stays null and onRecordingStart is not called, until
        // setDateCreated or other callers set them.
        if (start) {
            start();
        }
    }

    Recording(ImmutableRecordingConfig config) {
        this(config, true);
    }

    private void start() {
        dateCreated = new Date();
        dateFinished = null;

        overflowStrategy.onRecordingStart(this);
    }

    public void captureFrame(@Nullable View view, boolean forceTrigger) {
        // forceTrigger is passed to the strategy, which decides per call whether to take a frame.
        // A null capture result is dropped without touching the rate.
        if (overflowStrategy.accepts(forceTrigger)) {

            CaptureFrame frame = screenCapture.capture(view, config.getCropRect());
            if (frame != null) {
                overflowStrategy.applyFrame(frame);

                // The frame rate is not measured for timelapse recordings.
                if (!(overflowStrategy instanceof TimelapseBuffer)) {
                    int measuredFrameRate = frameRateTracker.measureFrameRate();
                    // Non-positive measurements are ignored, so currentFrameRate keeps its last
                    // usable value.
                    if (measuredFrameRate > 0) {
                        currentFrameRate = measuredFrameRate;
                    }
                }
            }
        }
    }

    public List<File> takeFrames(long timeoutMs) {
        // The wait comes first, so captures posted earlier to the manager's handler are given the
        // chance to land before the frame list is read.
        waitForCaptures(timeoutMs);
        return overflowStrategy.getFrameFiles();
    }

    boolean hasLastFrameOverlay() {
        return config.getFrameOverlay() != null;
    }

    void waitForCaptures(long timeoutMs) {
        final CountDownLatch latch = new CountDownLatch(1);
        // The latch acts as a barrier: the task holding it joins the back of the RecordingManager
        // handler's queue, so it runs only after tasks already queued there.
        BitmapLoader.getInstance().getRecordingManager().post(new CountDownTask(latch));
        try {
            // Neither a timeout nor an interrupt reaches the caller; both just end the wait.
            if (!latch.await(timeoutMs, TimeUnit.MILLISECONDS)) {
                Diagnostics.logDebug("Timed out while waiting for outstanding captures to finish");
            }
        } catch (InterruptedException ignored) {
        }
    }

    public String getRecordingId() {
        return config.getRecordingId();
    }

    public int getMaxFrames() {
        return config.getMaxFrames();
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    public int getPlaybackFrameRate() {
        return config.getPlaybackFrameRate();
    }

    public int lastFrameDelayMs() {
        int delay = config.getLastFrameDelay();
        // A configured delay of 0 means one frame period at the adjusted playback rate, e.g. 4 fps
        // gives 1000 / 4 = 250 ms.
        if (delay == 0) {
            return 1000 / adjustedPlaybackFrameRate();
        }
        return delay;
    }

    public double peakLocation() {
        return config.getPeakLocation();
    }

    public BaseOverflowStrategy overflowStrategy() {
        return overflowStrategy;
    }

    /**
     * How long the last frame is held, in whole seconds.
     */
    int getTrailingSeconds() {
        // Integer division truncates: 2500 ms gives 2, and any delay under 1000 ms gives 0.
        return lastFrameDelayMs() / 1000;
    }

    public int frameRate() {
        return config.getFrameRate();
    }

    public int overflowFrameCount() {
        return overflowStrategy.getFrameCount();
    }

    @Nullable
    public Rect cropRect() {
        return config.getCropRect();
    }

    public void setScreenCapture(ViewCapturer capture) {
        this.screenCapture = capture;

        // The ViewCapturer should notify us on bitmap size changes
        this.screenCapture.setListener(this);
    }

    void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    void setDateFinished(Date dateFinished) {
        this.dateFinished = dateFinished;
    }

    @SuppressWarnings("WeakerAccess")
    public boolean isFinished() {
        return dateFinished != null;
    }

    private void markFinished() {
        this.dateFinished = new Date();
    }

    public void startCapture(View view) {
        postDelayed(new ViewCaptureTask(this, view), 0);
    }

    void postDelayed(Runnable runnable, long delay) {
        // The recording itself is the token, so removeCallbacksAndMessages(this) in stopCapture
        // finds these posts. The time is on the uptime clock, so a delay of 0 runs as soon as the
        // scheduler is free.
        handler.postAtTime(runnable, this, SystemClock.uptimeMillis() + delay);
    }

    public void finish() {
        // Stopping comes first, so no pending capture task is left queued once dateFinished marks
        // the recording finished.
        stopCapture();
        markFinished();
    }

    public void stopCapture() {
        // Clears this recording's pending tasks on the shared scheduler, which ends its
        // self-reposting ViewCaptureTask loop.
        handler.removeCallbacksAndMessages(this);
        screenCapture.onStop();
    }

    public boolean isCaptureSupported() {
        // Every condition must hold: API 18 or later, a non-zero capture width and height, and at
        // least one frame in the overflow strategy.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                && getHeight() > 0
                && getWidth() > 0
                && overflowFrameCount() > 0;
    }

    boolean hasSingleFrame() {
        return getMaxFrames() == 1;
    }

    boolean hasMultipleFrames() {
        return !hasSingleFrame();
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Recording that = (Recording) o;

        // Identity is the recording id alone. hashCode uses the same id, so equal recordings also
        // hash equally.
        return getRecordingId().equals(that.getRecordingId());
    }

    public boolean matches(@Nullable RecordingConfig otherConfig) {
        // A null config matches only a recording whose id is the same empty-string id that
        // RecordingManager substitutes for a null recordingId.
        return otherConfig == null
                ? getRecordingId().equals("")
                : getRecordingId().equals(otherConfig.getRecordingId());
    }

    public int recordingScore() {
        return overflowStrategy.getRecordingScore();
    }

    @Override
    public int hashCode() {
        return getRecordingId().hashCode();
    }

    @Override
    public String toString() {
        return "Recording{"
                + "screenCapture=" + screenCapture.getClass().getName()
                + ", overflowStrategy=" + overflowStrategy.getName()
                + ", identifier='" + getRecordingId() + '\''
                + ", originalFrameRate=" + frameRate()
                + ", lastFrameDelay=" + lastFrameDelayMs()
                + ", originalPlaybackFrameRate=" + getPlaybackFrameRate()
                + ", maxFrames=" + getMaxFrames()
                + ", peakLocation=" + peakLocation()
                + ", lastFrameOverlay=" + lastFrameOverlay()
                + ", dateFinished=" + dateFinished
                + ", dateCreated=" + dateCreated
                + '}';
    }

    @Override
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getCurrentFrameRate() {
        return currentFrameRate;
    }

    void setCurrentFrameRate(int currentFrameRate) {
        this.currentFrameRate = currentFrameRate;
        // Both copies are set, so this recording and its tracker hold the same rate.
        this.frameRateTracker.frameRate = currentFrameRate;
    }

    /**
     * Calculates the target playback frame rate in order to retain the original playback duration.
     * In effect, each frame will be played back for longer time if frames were captured at a
     * lower rate than the configured frame rate.
     */
    public int adjustedPlaybackFrameRate() {
        final int playbackFrameRate;

        // A current rate of 0 gives no factor to scale by, so the configured playback rate is used
        // as it is.
        if (getCurrentFrameRate() == 0) {
            playbackFrameRate = getPlaybackFrameRate();
        } else {
            final int targetFrameRate = frameRate();
            final double factor = getCurrentFrameRate() / (double) targetFrameRate;
            // E.g. a configured 10 fps, measured 5 fps and playback 10 give a factor of 0.5 and
            // floor(5.0) = 5. A measured 1 fps with playback 5 gives floor(0.5) = 0, which is
            // raised to the minimum of 1.
            final int adjustedPlaybackFrameRate = (int) Math.floor(getPlaybackFrameRate() * factor);
            final int minimumPlaybackFrameRate = 1;

            playbackFrameRate = Math.max(adjustedPlaybackFrameRate, minimumPlaybackFrameRate);

            Diagnostics.putInt("targetFrameRate", targetFrameRate);
            Diagnostics.putDouble("adjustmentFactor", factor);
            Diagnostics.putInt("playbackFrameRate", playbackFrameRate);
        }

        return playbackFrameRate;
    }

    @Nullable
    public FrameOverlay lastFrameOverlay() {
        return config.getFrameOverlay();
    }

    @Nullable
    Date getDateCreated() {
        return dateCreated;
    }

    @Nullable
    Date getDateFinished() {
        return dateFinished;
    }

    public String getShareId() {
        synchronized (lock) {
            return shareId;
        }
    }

    public void setShareId(@Nullable String shareId) {
        if (shareId == null) {
            // If no id is provided, generate a random one.
            shareId = UUID.randomUUID().toString();
        }
        // Only the field write holds the lock; the UUID is made before taking it.
        synchronized (lock) {
            this.shareId = shareId;
        }
    }

    void clearShareId() {
        synchronized (lock) {
            shareId = null;
        }
    }
}
