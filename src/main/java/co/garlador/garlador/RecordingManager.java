/*
 * Coordinates recordings for the app. It keeps one current recording, switches between recordings
 * by id by saving, restoring or deleting them in RecordingStorage, and drives frame capture.
 * Posted work is serialized on a single Recording handler thread. Asynchronous captures borrow one
 * of at most three pooled CaptureRunnables and skip the frame when none is free. The capturing
 * flag gates the repeating capture loop, so the reset methods clear it before posting their work.
 * A static shared ViewCapturer, chosen by setCaptureMethod or created lazily, is handed to each
 * new Recording when it is built.
 */
package co.garlador.garlador;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import java.io.File;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

class RecordingManager {
    /**
     * Static, so a change of capture method affects recordings built afterwards; existing
     * recordings keep the capturer they already hold.
     */
    protected static ViewCapturer sharedCapture;

    /**
     * Volatile and copied into a local before use, so each method works with one consistent
     * reference even if another thread switches recordings.
     */
    @Nullable
    volatile Recording currentRecording;
    private final AtomicBoolean keepCompletedRecordings = new AtomicBoolean(false);

    final AtomicBoolean capturing = new AtomicBoolean(false);
    private Handler handler = GarladorUtils.createHandlerThread("Recording");
    /**
     * Capacity 3 caps how many async captures are in flight. Borrowers poll and get null when it
     * is empty, and fillRunnablePool tops it back up.
     */
    final ArrayBlockingQueue<CaptureRunnable> runnablePool = new ArrayBlockingQueue<CaptureRunnable>(3);
    final RecordingStorage recordingStore;
    /**
     * Defaults that switchRecording merges with each request and that captureFrame uses when given
     * no config. It is never null, as setConfig replaces null with a fresh RecordingConfig.
     */
    @NonNull
    private volatile RecordingConfig config = new RecordingConfig();
    private final Context context;
    private SdkComponents components;
    private Clock clock;

    public RecordingManager(Context context) {
        BitmapLoader loader = BitmapLoader.getInstance();
        this.context = context.getApplicationContext();
        this.recordingStore = loader.getRecordingStorage();
        this.components = loader.getSdkComponents();
        this.clock = loader.getClock();
        fillRunnablePool();
    }

    private void fillRunnablePool() {
        // offer returns false once the queue is full, which ends the loop. From empty it adds 3
        // runnables; with 1 left it adds 2.
        while (runnablePool.offer(new CaptureRunnable(this))) {
        }
    }

    void setConfig(@Nullable RecordingConfig config) {
        if (config == null) {
            this.config = new RecordingConfig();
        } else {
            this.config = config;
        }
    }

    @NonNull
    RecordingConfig getConfig() {
        return config;
    }

    void registerScoreChange(int score) {
        final Recording current = currentRecording;
        // Score changes are dropped when not capturing or when there is no current recording.
        if (capturing.get() && current != null) {
            current.overflowStrategy().registerScoreChange(score);
        }
    }

    @NonNull
    Recording getOrCreateRecording(@Nullable RecordingConfig config) {
        if (config == null) {
            config = new RecordingConfig();
        }

        // Looking up here does not switch recordings, so a found or newly built recording is not
        // made current.
        Recording recording = findRecording(config.getRecordingId());
        if (recording == null) {
            recording = config.buildRecording(context);
            Diagnostics.logDebug("Created new recording " + recording);
        }
        return recording;
    }

    @Nullable
    Recording findRecording(@Nullable String recordingId) {
        if (recordingId == null) {
            // A null id is treated as the empty-string id, the same one Recording.matches uses for
            // a null config.
            recordingId = "";
        }

        final Recording current = this.currentRecording;
        Recording requested = null;
        if (current != null
                && current.getRecordingId().equals(recordingId)) {
            requested = current;
            Diagnostics.logDebug("Getting in-memory recording");
        } else {
            // Try to load the requested recording from the store
            requested = this.recordingStore.load(recordingId);
            if (requested != null) {
                Diagnostics.logDebug("Getting restored recording " + requested);
            }
        }

        return requested;
    }

    public void setKeepCompletedRecordings(boolean keepCompletedRecordings) {
        this.keepCompletedRecordings.set(keepCompletedRecordings);
    }

    public boolean keepsCompletedRecordings() {
        return keepCompletedRecordings.get();
    }

    public int frameCountFor(@Nullable String recordingId) {
        final Recording recording = findRecording(recordingId);
        return recording == null ? 0 : recording.overflowFrameCount();
    }

    public int currentFrameRateFor(@Nullable String recordingId) {
        if (recordingId == null) {
            recordingId = "";
        }

        // Goes through getOrCreateRecording, so an unknown id yields a freshly built recording
        // that is neither made current nor saved here.
        final Recording recording = getOrCreateRecording(new RecordingConfig().id(recordingId));
        return recording.getCurrentFrameRate();
    }

    void startCapture(View view, @NonNull RecordingConfig requestedConfig) {
        Recording current = this.currentRecording;
        // The same recording is already capturing, so returning early avoids posting a second
        // ViewCaptureTask loop for it.
        if (current != null
                && current.matches(requestedConfig)
                && capturing.get()) {
            return;
        }

        // Completed recordings are cleaned up only while they are not kept.
        if (!keepCompletedRecordings.get()) {
            GarladorUtils.cleanUpCompletedRecordings(context);
        }

        final Recording recording = switchRecording(requestedConfig);
        recording.startCapture(view);
        // captureAsync(view, recording, ...) checks this flag, so the capture loop started above
        // only takes frames while it is true.
        capturing.set(true);

        // Clear any previous share id reference, as any stale
        // share media files might be encoded with a stale bitmap.
        recording.clearShareId();
    }

    void captureFrame(View view, @Nullable RecordingConfig config, boolean forceAdd) {
        if (config == null) {
            config = this.config;
        }
        // The capture itself runs later on the handler thread, but config is resolved now, so a
        // later setConfig does not change this request.
        this.post(new CaptureFrameTask(this, view, config, forceAdd));
    }

    /**
     * Captures a frame synchronously.
     */
    void captureSync(@Nullable View view, @Nullable RecordingConfig config, boolean forceTrigger) {
        // switchRecording may save or delete the previous current recording, and it makes the
        // resolved one current before the capture.
        captureSync(view, switchRecording(config), forceTrigger);
    }

    void captureSync(@Nullable View view, @NonNull Recording recording, boolean forceTrigger) {
        recording.captureFrame(view, forceTrigger);

        // Clear share id reference to force media re-generation
        final String stalledShareId = recording.getShareId();
        // Reading and then clearing the share id makes the next share build new media instead of
        // reusing files made before this frame.
        recording.clearShareId();

        // Delete any existing share media, they are now stale.
        if (stalledShareId != null) {
            // Every media type's file for the old share id is targeted for deletion; a failed
            // delete only logs a warning.
            for (final ShareMediaType mediaType : ShareMediaType.values()) {
                final File file = mediaType.getMediaFile(context, recording.getRecordingId(), stalledShareId);
                if (!GarladorUtils.deleteFile(file)) {
                    Diagnostics.warn(
                            "Unable to delete %s file for recording. Share media " +
                                    "may be stale. File path: %s",
                            mediaType.extension, file.getAbsolutePath());
                }
            }
        }
    }

    /**
     * Captures a frame asynchronously.
     */
    void captureAsync(@Nullable View view, @Nullable RecordingConfig config, boolean forceTrigger) {
        // poll never blocks: with all three runnables busy the frame is skipped rather than
        // queued.
        final CaptureRunnable runnable = runnablePool.poll();
        if (runnable == null) {
            Diagnostics.warn("No available runnables, skipping frame");
        } else {
            // getCapture creates the shared capturer if none exists yet, before the capture is
            // posted.
            getCapture().onStart();
            // Only a config is passed and the recording is null; the other overload passes a
            // recording and a null config.
            runnable.prepare(view, config, null, forceTrigger);
            post(runnable);
        }
    }

    /**
     * Captures a frame asynchronously for the given recording.
     */
    void captureAsync(@Nullable View view, @Nullable Recording recording, boolean forceTrigger) {
        // Aborts capturing for recordings that have been paused after scheduling repeated capture.
        if (!capturing.get()) {
            Diagnostics.logDebug("Ignoring scheduled capture frame for recording that has been paused");
            return;
        }

        final CaptureRunnable runnable = runnablePool.poll();
        if (runnable == null) {
            Diagnostics.warn("No available runnables, skipping frame");
        } else {
            sharedCapture.onStart();
            runnable.prepare(view, null, recording, forceTrigger);
            post(runnable);
        }
    }

    /**
     * Makes the recording for requestConfig current and returns it. A matching unfinished current
     * recording is reused. A matching finished one is stopped and deleted. A non-matching one is
     * stopped and saved, unless it is finished and completed recordings are not kept. The
     * requested id is then restored from the store if unfinished, deleted there if finished, and
     * otherwise a new recording is created.
     */
    private Recording switchRecording(@Nullable RecordingConfig requestConfig) {
        final Recording cachedRecording = this.currentRecording;
        if (cachedRecording != null) {
            if (cachedRecording.matches(requestConfig)) {
                if (cachedRecording.isFinished()) {
                    Diagnostics.logDebug("Pausing and deleting current finished recording");
                    cachedRecording.stopCapture();
                    recordingStore.delete(cachedRecording);
                } else {
                    return cachedRecording;
                }

                // Pause capture on the current recording and persist.
                // Avoid persisting if the recording is finished *and* completed recordings are not kept.
            } else {
                Diagnostics.logDebug("Pausing current recording");
                cachedRecording.stopCapture();

                final boolean pauseOnlyRecording = cachedRecording.isFinished() && !keepCompletedRecordings.get();
                if (!pauseOnlyRecording) {
                    Diagnostics.logDebug("Persisting the paused recording to disk");
                    recordingStore.save(cachedRecording);
                }
            }
        }

        // Lookup by request or create new recording
        final String lookupId = requestConfig != null
                ? requestConfig.getRecordingId()
                : "";
        final Recording lookupRecording = recordingStore.load(lookupId);
        if (lookupRecording != null) {
            if (!lookupRecording.isFinished()) {
                Diagnostics.logVerbose("Restored recording %s", lookupRecording);
                this.currentRecording = lookupRecording;
                return lookupRecording;
            }
            Diagnostics.logVerbose("Deleting finished recording %s", lookupRecording);
            recordingStore.delete(lookupRecording);
        }

        // Built from the manager's default config merged with the request, then made current.
        Recording recording = config.merge(requestConfig).buildRecording(context);
        Diagnostics.logVerbose("Loaded new recording %s", recording);
        this.currentRecording = recording;

        return recording;
    }

    void stopRecording() {
        final Recording current = this.currentRecording;
        if (current != null) {
            // finish stops capture and sets dateFinished before the save, so the stored copy is
            // finished, and a later switchRecording to this id deletes it instead of restoring it.
            current.finish();
            recordingStore.save(current);
        }
    }

    void resetRecording() {
        // The flag is cleared at once, on the caller's thread, so the scheduled capture loop stops
        // taking frames before ResetTask runs on the handler.
        capturing.set(false);
        post(new ResetTask(this));
    }

    public void stopRecording(@Nullable Runnable callback) {
        try {
            final Recording current = this.currentRecording;
            if (current == null) {
                return;
            }

            // Unlike stopRecording(), this does not call finish, so the saved recording stays
            // unfinished and can be restored. The pool is refilled to three runnables.
            current.stopCapture();
            recordingStore.save(current);
            fillRunnablePool();
        } finally {
            // The callback runs in finally, so it is called even when there is no current
            // recording or the save throws.
            if (callback != null) {
                callback.run();
            }
        }
    }

    void stopAndWait() {
        // Posts the reset with no callback and returns without waiting for it to run.
        resetRecording(null);
    }

    void resetRecording(@Nullable Runnable callback) {
        capturing.set(false);
        this.post(new ResetWithCallbackTask(this, callback));
    }

    public void removeRecording(@Nullable String recordingId) {
        if (recordingId == null) {
            recordingId = "";
        }

        // Removal runs on the handler thread, after any work already posted there.
        this.post(new RemoveRecordingTask(this, recordingId));
    }

    /**
     * Awaits all active encoders to finish encoding any pending files, with an
     * upper limit of 20 seconds.
     */
    final void awaitEncoders() {
        final List<MediaEncoder> encoders = MediaEncoder.getEncoders(context);
        final PngEncoder imageEncoder = MediaEncoder.peekPngEncoder();
        if (imageEncoder != null) {
            encoders.add(imageEncoder);
        }

        // The latch starts at one count per encoder, e.g. 3 for two listed encoders plus the PNG
        // one. The wait ends when the count reaches 0 or after 20 seconds.
        final CountDownLatch latch = new CountDownLatch(encoders.size());
        final CountDownTask barrier = new CountDownTask(latch);
        for (final MediaEncoder encoder : encoders) {
            encoder.post(barrier);
        }

        try {
            if (!latch.await(20, TimeUnit.SECONDS)) {
                Diagnostics.warn("Timed out while waiting for encoders to finish");
            }
        } catch (InterruptedException e) {
            // The interrupt is reported and not rethrown; the thread's interrupt flag is restored.
            Diagnostics.reportError(e);
            Thread.currentThread().interrupt();
        }
    }

    @Nullable
    PreviewData previewDataFor(@Nullable String recordingId) {
        if (recordingId == null) {
            recordingId = "";
        }

        return previewDataFor(getOrCreateRecording(new RecordingConfig().id(recordingId)));
    }

    @Nullable
    PreviewData previewDataFor(@NonNull Recording recording) {
        final PreviewData data = PreviewData.create(context, recording);
        // A preview with zero frames yields null, and no preview event is tracked for it.
        if (data.getNumberOfFrames() == 0) {
            return null;
        }

        // Tracked only for a preview that has frames, timestamped with the loader's clock.
        final PreviewEvent event = PreviewEvent.create(clock.now());
        components.track(event);

        return data;
    }

    static ViewCapturer getCapture() {
        if (sharedCapture == null) {
            // Lazy default when setCaptureMethod was never called: view capture with a downsizing
            // factor of 0.
            sharedCapture = new ViewScreenCapture(0);
        }
        return sharedCapture;
    }

    static void setCaptureMethod(@NonNull Garlador.CaptureMethod captureMethod, double maxDownsizingFactor) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // OpenGL screen capture is only supported on API 18 and up.
            sharedCapture = new ViewScreenCapture(maxDownsizingFactor);
        } else {
            // A captureMethod that matches no case leaves sharedCapture as it was.
            switch (captureMethod) {
                case OPENGLES2:
                    sharedCapture = new OpenGLScreenCapture(2, maxDownsizingFactor);
                    break;
                case OPENGLES3:
                    sharedCapture = new OpenGLScreenCapture(3, maxDownsizingFactor);
                    break;
                case VIEW:
                    sharedCapture = new ViewScreenCapture(maxDownsizingFactor);
                    break;
            }
        }
    }

    void post(Runnable callback) {
        // All posted work shares the one Recording handler thread, so tasks run one at a time in
        // the order they were posted.
        handler.post(callback);
    }
}
