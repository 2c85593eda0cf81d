/*
 * Thin wrappers over the per-volume external storage calls; an entry in the returned array is null
 * for a volume that is not currently available.
 */
package co.garlador.garlador;

import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;

import java.io.File;

/**
 * External storage directories from API 19, one per storage volume.
 */
@RequiresApi(api = Build.VERSION_CODES.KITKAT)
final class ModernStorageDirs {
    static File[] getFilesDirs(Context context, String type) {
        return context.getExternalFilesDirs(type);
    }

    static File[] getCacheDirs(Context context) {
        return context.getExternalCacheDirs();
    }
}
