/*
 * Returns external files and cache directories in a way that works across API levels. API 19 and
 * above delegate to ModernStorageDirs, and older levels get a one-element array.
 */
package co.garlador.garlador;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;

class MediaDirectories {
    static File[] getFilesDirs(Context context, String type) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return ModernStorageDirs.getFilesDirs(context, type);
        }
        File[] result = new File[1];
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            // API 8 to 18 use LegacyStorageDirs; below that, the path is built under external
            // storage from the package name and the type.
            result[0] = LegacyStorageDirs.getFilesDir(context, type);
        } else {
            // Default external files location before API 8
            result[0] = GarladorFileProvider.buildPath(Environment.getExternalStorageDirectory(), "Android", "data", context.getPackageName(), "files", type);
        }
        return result;
    }

    static File[] getCacheDirs(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return ModernStorageDirs.getCacheDirs(context);
        }
        File[] result = new File[1];
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            result[0] = LegacyStorageDirs.getCacheDir(context);
        } else {
            // Default external cache location before API 8
            result[0] = GarladorFileProvider.buildPath(Environment.getExternalStorageDirectory(), "Android", "data", context.getPackageName(), "cache");
        }
        return result;
    }
}
