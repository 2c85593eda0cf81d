/*
 * Accepts regular files whose name ends with the extension, compared case-sensitively, so ".GIF"
 * does not match ".gif".
 */
package co.garlador.garlador;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the files with the given extension, such as ".gif".
 */
class MediaFileFilter implements FileFilter {
    final String extension;

    MediaFileFilter(String extension) {
        this.extension = extension;
    }

    @Override
    public boolean accept(File file) {
        return file.isFile() && file.getName().endsWith(extension);
    }
}
