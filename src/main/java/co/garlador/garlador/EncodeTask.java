/*
 * Runs on an encoder's handler thread to produce the media file for one recording and share, and
 * then upload it. It first looks for the format's media file. If that file is missing, it takes
 * the recording's frames, encodes them and renames the result onto that path, or falls back to a
 * configured image when encoding fails. An optional CyclicBarrier orders the uploads. The MP4 task
 * uploads first and then arrives at the barrier, while every other task arrives first and uploads
 * once the barrier trips or its own wait times out.
 */
package co.garlador.garlador;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.util.List;
import java.util.concurrent.CyclicBarrier;

/**
 * Encodes a recording and uploads the resulting media.
 */
class EncodeTask implements Runnable {

    final MediaEncoder encoder;
    final Context context;
    final Recording recording;
    /**
     * System.nanoTime() from when encodeAndShare posted the task, handed to recordQueueWait when
     * run starts.
     */
    final long startTime;
    final ImmutableShareConfig config;
    final Share share;
    /**
     * May be null, in which case awaitBarrier returns true at once and no ordering applies.
     */
    final CyclicBarrier barrier;
    final ApiClient apiClient;

    EncodeTask(@NonNull MediaEncoder encoder,
               @NonNull Context context,
               @NonNull Recording recording,
               long startTime,
               @NonNull Share share,
               @NonNull ImmutableShareConfig config,
               @Nullable CyclicBarrier barrier,
               @NonNull ApiClient apiClient) {
        this.encoder = encoder;
        this.context = context;
        this.recording = recording;
        this.startTime = startTime;
        this.share = share;
        this.config = config;
        this.barrier = barrier;
        this.apiClient = apiClient;
    }

    @Override
    public void run() {
        // This one path serves as the cache check, the rename target in moveToCache and the file
        // uploaded below, so all three depend on both the recording id and the share id.
        final File file = encoder.getFormat().getMediaFile(context, recording.getRecordingId(), recording.getShareId());
        // An existing media file means the media is reused, with no encoding and no upload.
        boolean cacheFound = file.exists();
        if (!cacheFound) {
            File encodedMedia = null;
            Diagnostics.startAction("encode");
            Diagnostics.recordQueueWait(startTime);
            try {
                //Delete any existing file
                if (!GarladorUtils.deleteFile(file)) {
                    Diagnostics.warn("Unable to delete existing media file at %s. This may result in a stale version of the media being shared",
                            file.getAbsolutePath());
                }
                List<File> frames = recording.takeFrames(2000);
                Diagnostics.putObject("referralCode", share.getReferralCode());
                Diagnostics.putInt("frames", frames.size());
                Diagnostics.putInt("height", recording.getHeight());
                Diagnostics.putInt("width", recording.getWidth());
                Diagnostics.putInt("targetFrameRate", recording.frameRate());
                Diagnostics.putObject("format", encoder.getFormat());
                try {
                    // An EncodeException is reported and leaves encodedMedia null; any other
                    // RuntimeException in this block reaches the outer catch and also leaves it
                    // null.
                    encodedMedia = encoder.encode(context, recording, frames);
                } catch (EncodeException e) {
                    Diagnostics.reportError(e);
                    Diagnostics.warn("Failed to encode media: %s", e.getMessage());
                }
            } catch (RuntimeException ex) {
                Diagnostics.logException(ex);
            } finally {
                Diagnostics.endAction();
            }

            if (encodedMedia == null) {
                //Try to use the fallback image
                encoder.useFallbackImage(context, config);
                // Arriving at the barrier even on failure keeps the party count whole, so the
                // other encoders are not left waiting on this one.
                encoder.awaitBarrier(barrier);
                return;
            } else {
                // If the rename fails, the temporary file is deleted; for MP4, isCached then
                // reports false and nothing is uploaded.
                encoder.moveToCache(context, encodedMedia, recording.getRecordingId(), recording.getShareId());
            }


        } else {
            Diagnostics.logVerbose("Found cached media file for media id %s, reusing", recording.getShareId());
        }

        // MP4 goes on right away, the other encoders wait at the barrier first
        if (encoder instanceof Mp4Encoder || encoder.awaitBarrier(barrier)) {

            // This block is reached only when awaitBarrier returns true, or when the encoder is
            // MP4. An interrupted or broken barrier therefore skips the upload for the other
            // encoders.
            if (cacheFound) {
                //Don't upload if we reused the cache for this.
                Diagnostics.logDebug("Not uploading media since a cached version was found");
            } else {
                if (encoder.isCached(context, recording.getRecordingId(), recording.getShareId())) {
                    apiClient.uploadGif(context,
                            encoder.getFormat(),
                            file,
                            share);
                }
            }

            // Let the other encoders go on once MP4 is done

            if (encoder instanceof Mp4Encoder) {
                // This arrival comes only after the upload call returns, so the other encoders'
                // waits end here or at their own 5 second timeout.
                encoder.awaitBarrier(barrier);
            }
        }
    }
}
