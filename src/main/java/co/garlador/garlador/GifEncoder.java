/*
 * Encodes a recording's frame files into a GIF through native calls. The first frame that decodes
 * fixes the output size, and the native encoder is then set up with the color table, width, output
 * path and frame rate. For ANALYZED an extra pass feeds every frame to the palette analysis, and a
 * final pass adds each frame before the file is persisted. Frames that fail to decode are skipped
 * and reported as failedFrames. The last frame may get an overlay and its own delay. createHandler
 * supplies a handler on a thread named GIFEncoder.
 */
package co.garlador.garlador;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.util.List;

/**
 * Builds the GIF of a recording from its PNG frame files with libgarlador. Every frame is scaled
 * to the size of the first one that decodes.
 */
class GifEncoder extends MediaEncoder {
    @Override
    File encode(@NonNull Context context, @NonNull Recording recording, @NonNull List<File> frames)
            throws EncodeException {
        if (frames.isEmpty()) {
            throw new EncodeException("No frames to encode");
        }
        long start = System.nanoTime();

        // Frames are tried in order until one decodes at its own size (width 0 means no scaling);
        // undecodable leading frames are skipped again in the passes below.
        Bitmap first = null;
        for (int i = 0; first == null && i < frames.size(); i++) {
            first = decode(frames.get(i), 0, 0);
        }
        if (first == null) {
            throw new EncodeException("None of the frames could be decoded");
        }
        int width = first.getWidth();
        int height = first.getHeight();
        // Only the size is needed, so the probe bitmap is recycled at once.
        first.recycle();

        GifColorTable colorTable = GifSettings.colorTable;
        int frameRate = recording.adjustedPlaybackFrameRate();
        File out = getFormat().cacheFile(context, recording.getRecordingId(), recording.getShareId());
        // Both buffers are sized once from the first frame and reused for every frame, which holds
        // because each frame is scaled to that size; 320 x 240 gives 76,800 ints and 307,200
        // bytes.
        int[] argb = new int[width * height];
        byte[] rgba = new byte[width * height * 4];
        // The ordinal becomes the native encode type, so the order of GifColorTable's constants
        // decides which table the native side uses.
        JNI.initializeGif(colorTable.ordinal(), width, out.getAbsolutePath(), frameRate);

        // The analysed palette has to see every frame before the first one is added.
        if (colorTable == GifColorTable.ANALYZED) {
            for (int i = 0; i < frames.size(); i++) {
                // This pass decodes every frame a second time, overlay included, so ANALYZED
                // roughly doubles the decoding work.
                Bitmap bitmap = loadFrame(context, recording, frames, i, width, height);
                if (bitmap != null) {
                    JNI.analyzeGifFrame(toRgba(bitmap, argb, rgba));
                    bitmap.recycle();
                }
            }
        }

        int added = 0;
        for (int i = 0; i < frames.size(); i++) {
            Bitmap bitmap = loadFrame(context, recording, frames, i, width, height);
            if (bitmap != null) {
                boolean last = i == frames.size() - 1;
                // Ordinary frames get 1000 / frameRate ms by integer division, so 15 fps gives 66
                // ms each, while the last frame uses the recording's own delay.
                JNI.addGifFrame(toRgba(bitmap, argb, rgba), last ? recording.lastFrameDelayMs() : 1000 / frameRate);
                bitmap.recycle();
                added++;
            }
        }

        // Counts frames skipped because they failed to decode, and is recorded even when that
        // count is 0.
        Diagnostics.putInt("failedFrames", frames.size() - added);
        boolean persisted = JNI.persistGif();
        // The timing is logged before the result is checked, so failed writes are timed too.
        Diagnostics.logTiming("GifEncoder.encode", start);
        if (!persisted) {
            throw new EncodeException("Failed to write GIF");
        }
        return out;
    }

    /**
     * Decodes frame i; the last frame gets the recording's last frame overlay, if it has one.
     */
    @Nullable
    private static Bitmap loadFrame(@NonNull Context context, @NonNull Recording recording, @NonNull List<File> frames,
                                    int i, int width, int height) {
        Bitmap bitmap = decode(frames.get(i), width, height);
        // The overlay goes only on the last file in the list, in both the analysis and the add
        // pass, so the palette sees the same pixels that are written.
        if (bitmap != null && i == frames.size() - 1 && recording.hasLastFrameOverlay()) {
            Bitmap overlaid = recording.lastFrameOverlay().drawLastFrameOverlay(context, bitmap);
            // drawLastFrameOverlay may return the same bitmap or a new one, and only a new one
            // causes the original to be recycled.
            if (overlaid != bitmap) {
                bitmap.recycle();
                bitmap = overlaid;
            }
        }
        return bitmap;
    }

    /**
     * Decodes a frame as ARGB_8888, scaled to width x height unless width is 0. Returns null when
     * the file does not decode.
     */
    @Nullable
    private static Bitmap decode(@NonNull File frame, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // ARGB_8888 gives getPixels full 8-bit channels for toRgba.
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = BitmapFactory.decodeFile(frame.getAbsolutePath(), options);
        if (bitmap == null) {
            Diagnostics.logDebug("Unable to decode frame to bitmap, skipping");
        } else if (width > 0 && (bitmap.getWidth() != width || bitmap.getHeight() != height)) {
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
            bitmap.recycle();
            bitmap = scaled;
        }
        return bitmap;
    }

    /**
     * Converts the bitmap's ARGB pixels to R, G, B, A bytes in rgba; argb is scratch space.
     */
    private static byte[] toRgba(@NonNull Bitmap bitmap, int[] argb, byte[] rgba) {
        bitmap.getPixels(argb, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // Each int becomes four bytes with alpha moved last: 0x80FF4020 gives FF, 40, 20, 80; the
        // loop assumes the bitmap is exactly the size the buffers were made for.
        for (int i = 0, j = 0; i < argb.length; i++) {
            int color = argb[i];
            rgba[j++] = (byte) (color >> 16);
            rgba[j++] = (byte) (color >> 8);
            rgba[j++] = (byte) color;
            rgba[j++] = (byte) (color >>> 24);
        }
        return rgba;
    }

    @Override
    boolean isCached(@NonNull Context context, @NonNull String recordingId, @Nullable String shareId) {
        File file = getFormat().getMediaFile(context, recordingId, shareId);
        // A zero-length file counts as not cached, so an empty file is encoded again.
        return file.exists() && file.length() > 0;
    }

    @Override
    ShareMediaType getFormat() {
        return ShareMediaType.GIF;
    }

    @Override
    @NonNull
    Handler createHandler() {
        return GarladorUtils.createHandlerThread("GIFEncoder");
    }
}
