/*
 * Base for the encoders that turn a recording into shareable media, each running its work on the
 * Handler that its subclass supplies at construction. getEncoders builds and caches the list of
 * encoders this device can use: an MP4 encoder when a probe codec can be configured, then a GIF
 * encoder. encodeAndShare posts an EncodeTask to the handler. That task calls back into encode,
 * moveToCache, useFallbackImage, isCached and awaitBarrier, which coordinate several encoders
 * through one CyclicBarrier.
 */
package co.garlador.garlador;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.WindowManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * This class creates gifs and mp4 files behind the scenes.
 */
abstract class MediaEncoder {

    private static volatile PngEncoder pngEncoder;
    /**
     * Set by getEncoders on its first run at API 18 or above, and returned unchanged after that.
     */
    private static volatile List<MediaEncoder> encoders;
    @NonNull
    private final Handler handler;

    MediaEncoder() {
        this.handler = createHandler();
    }

    static synchronized List<MediaEncoder> getEncoders(@NonNull Context context) {
        if (encoders != null) {
            return encoders;
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Below API 18 the empty list is not cached, so every call checks the version again.
            return Collections.emptyList();
        }

        // Add MP4 encoder if possible
        List<MediaEncoder> returnEncoders = new ArrayList<>(2);
        boolean mp4Supported = false;
        // These defaults are used only when there is no WindowManager; otherwise the default
        // display's size shapes the probe format.
        int displayWidth = 800;
        int displayHeight = 640;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            Point point = new Point();
            wm.getDefaultDisplay().getSize(point);
            displayWidth = point.x;
            displayHeight = point.y;
        }

        Mp4Encoder mp4Encoder = null;
        try {
            mp4Encoder = new Mp4Encoder();
            // This is a probe at display size and 10 fps with no custom profile: a failure means
            // MP4 is left out of the list.
            mp4Encoder.createCodec(mp4Encoder.createFormat(displayWidth, displayHeight, false), 10);
            returnEncoders.add(mp4Encoder);
            mp4Supported = true;
        } catch (EncoderException ee) {
            ee.report();
        } catch (RuntimeException ex) {
            Diagnostics.logException(ex);
        } finally {
            if (mp4Encoder != null) {
                if (!mp4Supported) {
                    // A failed probe stops this encoder's handler before the encoder is dropped.
                    mp4Encoder.quit();
                }
            }
        }

        // Always allow GIF
        returnEncoders.add(new GifEncoder());
        // The list order is MP4, when supported, then GIF.
        encoders = returnEncoders;
        return encoders;
    }

    @NonNull
    static PngEncoder getPngEncoder() {
        // Created on the first call; peekPngEncoder returns null until that has happened.
        if (pngEncoder == null) {
            pngEncoder = new PngEncoder();
        }
        return pngEncoder;
    }

    @Nullable
    static PngEncoder peekPngEncoder() {
        return pngEncoder;
    }

    @NonNull
    abstract Handler createHandler();

    @Nullable
    abstract File encode(@NonNull Context context, @NonNull Recording recording, @NonNull List<File> frames) throws EncodeException;

    abstract boolean isCached(@NonNull Context context, @NonNull String recordingId, @Nullable String shareId);

    abstract ShareMediaType getFormat();

    /**
     * Encodes a {@link Recording} to the specified {@link ShareMediaType} on this encoder's handler thread
     */
    void encodeAndShare(@NonNull Context context, @NonNull Recording recording, @NonNull ImmutableShareConfig config, @NonNull Share share, @NonNull ApiClient apiClient, @Nullable CyclicBarrier barrier) {
        // Taken at posting time, so the task can measure how long it sat in the handler's queue.
        long time = System.nanoTime();
        post(new EncodeTask(this, context, recording, time, share, config, barrier, apiClient));
    }

    boolean awaitBarrier(CyclicBarrier barrier) {
        boolean ret = true;
        try {
            // A null barrier means no waiting, and the result stays true.
            if (barrier != null) {
                // Per CyclicBarrier, a timeout breaks the barrier, so parties still waiting get
                // BrokenBarrierException and this method returns false for them.
                barrier.await(5, TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
            Diagnostics.logDebug("Interrupted while waiting for other encoders to finish");
            // Restore the current thread's interrupted status to allow other handlers to deal with it later
            Thread.currentThread().interrupt();
            ret = false;
        } catch (BrokenBarrierException e) {
            Diagnostics.logDebug("Barrier was broken while waiting for other encoders to finish");
            ret = false;
        } catch (TimeoutException e) {
            Diagnostics.logDebug("Timed out while waiting for other encoders to finish");
            // Only the party that timed out goes on as if the barrier had tripped.
            ret = true;
        }
        return ret;

    }

    void useFallbackImage(Context context, ImmutableShareConfig shareConfig) {
        Diagnostics.logDebug("Failed to add frames or failed to persist. Attempting to use fallback image.");
        int fallbackImage = shareConfig.getFallbackImage();
        String fallbackImageAsset = shareConfig.getFallbackImageAsset();

        final boolean shouldGetImageFile = fallbackImage != 0 || fallbackImageAsset != null;

        // A drawable resource id takes precedence over an asset name; with neither, nothing is
        // copied and no fallback file is written.
        File fallbackImageFile = shouldGetImageFile ?
                fallbackImage != 0 ?
                GarladorUtils.getShareableDrawableCopy(context, fallbackImage) :
                GarladorUtils.getShareableAssetCopy(context, fallbackImageAsset)
                : null;

        if (fallbackImageFile != null) {
            // The fallback goes beside the media file for the recording with a null share id,
            // under the fixed name fallback, not at the media path itself.
            File mediaFile = getFormat().getMediaFile(context, shareConfig.getRecordingId(), null);
            renameMedia(fallbackImageFile, new File(mediaFile.getParentFile(), "fallback"));
        }
    }

    void moveToCache(Context context, File file, String recordingId, String shareId) {
        renameMedia(
                file,
                getFormat().getMediaFile(
                        context,
                        recordingId,
                        shareId
                )
        );
    }

    private void renameMedia(File original, File newFile) {
        // If the rename fails, the source is deleted so the temporary copy does not linger, and
        // the target is left as it was.
        if (!original.renameTo(newFile)) {
            Diagnostics.logVerbose("Failed to rename temp media: %s", original.getAbsolutePath());
            if (!original.delete()) {
                Diagnostics.logVerbose("Unable to delete temp media at %s", original.getAbsolutePath());
            }
        }

    }

    BitmapFactory.Options createBitmapOptions(int width, int height) {
        // Generate a bitmap to use for temporary storage while decoding frames
        Bitmap temp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decoding with these options can reuse one ARGB_8888 bitmap of the recording's size,
        // instead of allocating a new one per frame, when BitmapFactory accepts it.
        options.inBitmap = temp;
        return options;
    }

    void post(Runnable task) {
        handler.post(task);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    void quit() {
        // Passing null removes every pending task and message, including queued EncodeTasks.
        handler.removeCallbacksAndMessages(null);
        // quitSafely still delivers the messages that are already due
        handler.getLooper().quitSafely();

    }
}
