/*
 * FileFilter that accepts only directories; cleanUpCompletedRecordings uses it to list recording
 * folders.
 */
package co.garlador.garlador;

import java.io.File;
import java.io.FileFilter;

final class DirectoryFilter implements FileFilter {
    public boolean accept(File file) {
        return file.isDirectory();
    }
}
