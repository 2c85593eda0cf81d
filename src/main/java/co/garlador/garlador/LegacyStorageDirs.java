/*
 * Thin wrappers over the single-volume external storage calls; both return null when external
 * storage is unavailable.
 */
package co.garlador.garlador;

import android.content.Context;

import java.io.File;

/**
 * External storage directories before API 19, primary volume only.
 */
final class LegacyStorageDirs {
    static File getFilesDir(Context context, String type) {
        return context.getExternalFilesDir(type);
    }

    static File getCacheDir(Context context) {
        return context.getExternalCacheDir();
    }
}
