/*
 * Holds either a Bitmap or a raw byte array along with its size, and write() chooses its path by
 * which one is set. The size-only form holds neither, so write() returns false for it.
 */
package co.garlador.garlador;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;

/**
 * One captured frame: a Bitmap drawn from a View, or RGBA rows (top row first) read from the GL
 * framebuffer through JNI. The size-only form describes the native capture size.
 */
class CaptureFrame {
    final int width;
    final int height;
    @Nullable final Bitmap bitmap;
    @Nullable final byte[] pixels;

    CaptureFrame(int width, int height) {
        this(width, height, null, null);
    }

    CaptureFrame(@NonNull Bitmap bitmap) {
        this(bitmap.getWidth(), bitmap.getHeight(), bitmap, null);
    }

    CaptureFrame(int width, int height, @NonNull byte[] pixels) {
        this(width, height, null, pixels);
    }

    private CaptureFrame(int width, int height, @Nullable Bitmap bitmap, @Nullable byte[] pixels) {
        this.width = width;
        this.height = height;
        this.bitmap = bitmap;
        this.pixels = pixels;
    }

    /**
     * Writes the frame as a PNG file; GL pixels are written by libgarlador. Returns false when
     * there is nothing to write or writing fails.
     */
    boolean write(@NonNull File file) {
        if (bitmap != null) {
            // This needs BitmapLoader.create() to have run, since getInstance() returns null
            // before that.
            boolean written = BitmapLoader.getInstance().getBitmapCodec().encode(bitmap, file);
            // The bitmap is recycled whether or not encoding worked, so it is unusable after
            // write().
            bitmap.recycle();
            return written;
        }
        return pixels != null && JNI.saveFrame(pixels, file.getAbsolutePath(), 0);
    }
}
