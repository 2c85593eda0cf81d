/*
 * Wraps BitmapFactory for decoding and Bitmap.compress for writing PNG files, so frame file I/O
 * goes through the one object BitmapLoader hands out.
 */
package co.garlador.garlador;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Reads and writes the frame files, which are PNG images.
 */
class BitmapCodec {
    @Nullable
    Bitmap decodeFile(@NonNull String path) {
        return BitmapFactory.decodeFile(path);
    }

    @Nullable
    Bitmap decodeFile(@NonNull String path, @Nullable BitmapFactory.Options options) {
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Returns false when the file cannot be written.
     */
    boolean encode(@NonNull Bitmap bitmap, @NonNull File file) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // PNG is lossless, so the quality argument 0 is ignored. compress returns false when
            // it cannot encode the bitmap.
            return bitmap.compress(Bitmap.CompressFormat.PNG, 0, out);
        } catch (IOException e) {
            // A missing directory or an unwritable path ends up here, because
            // FileNotFoundException is an IOException, and the method returns false.
            Diagnostics.reportError(e);
            return false;
        } finally {
            GarladorUtils.closeQuietly(out);
        }
    }
}
