/*
 * Builds a PNG share image from a recording's captured frames by taking only the newest frame.
 * Without an overlay, that frame file's bytes are copied into the PNG cache file for the recording
 * and share ids. With an overlay, the frame is decoded to a Bitmap, the overlay is drawn onto it,
 * and the result is compressed as PNG into the same cache file. createHandler supplies a handler
 * thread named PNGEncoder.
 */
package co.garlador.garlador;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

class PngEncoder extends MediaEncoder {
    @Override
    File encode(@NonNull final Context context, @NonNull final Recording recording, @NonNull final List<File> frames)
            throws EncodeException {
        // Stays null for an empty frame list, so callers get null rather than an exception when
        // nothing was captured.
        File file = null;

        if (!frames.isEmpty()) {
            File out = getFormat().cacheFile(context, recording.getRecordingId(), recording.getShareId());
            // Frames are in capture order here, so the last element is the newest and every
            // earlier frame is ignored.
            File frameFile = frames.get(frames.size() - 1);
            FrameOverlay overlay = recording.lastFrameOverlay();

            if (overlay == null) {
                file = copyFrame(frameFile, out);
            } else {
                file = encodeWithOverlay(context, frameFile, overlay, out);
            }
        }

        return file;
    }

    private File copyFrame(@NonNull File input, @NonNull File output) throws EncodeException {
        FileInputStream in;
        try {
            in = new FileInputStream(input);
        } catch (FileNotFoundException e) {
            throw new EncodeException("Failed to open bitmap", e);
        }
        // The frame's bytes are copied unchanged, with no decode or re-encode.
        return GarladorUtils.copyStreamToFile(in, output);
    }

    private File encodeWithOverlay(@NonNull Context context, @NonNull File frameFile, @NonNull FrameOverlay overlay, @NonNull File output)
            throws EncodeException {
        // A null decode result, for example from an unreadable file, becomes an EncodeException
        // rather than a null passed to the overlay.
        Bitmap img = BitmapLoader.getInstance().getBitmapCodec().decodeFile(frameFile.getAbsolutePath());
        if (img == null) {
            throw new EncodeException("Failed to read bitmap");
        }
        Bitmap composited = overlay.drawLastFrameOverlay(context, img);

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(output);
            // PNG is lossless, so Bitmap.compress ignores the quality hint of 0; a false return is
            // turned into an EncodeException.
            if (!composited.compress(Bitmap.CompressFormat.PNG, 0, out)) {
                throw new EncodeException("Failed to compress bitmap");
            }
        } catch (IOException e) {
            throw new EncodeException("Failed to write bitmap", e);
        } finally {
            // The stream is closed on every path, including after an EncodeException thrown inside
            // the try.
            GarladorUtils.closeQuietly(out);
        }
        return output;
    }

    @Override
    boolean isCached(@NonNull Context context, @NonNull String recordingId, @Nullable String shareId) {
        // Reports cached for any ids, with no check on disk.
        return true;
    }

    @Override
    ShareMediaType getFormat() {
        return ShareMediaType.PNG;
    }

    @Override
    @NonNull
    Handler createHandler() {
        return GarladorUtils.createHandlerThread("PNGEncoder");
    }
}
