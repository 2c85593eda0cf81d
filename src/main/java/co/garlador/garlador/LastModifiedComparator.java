/*
 * Comparator that puts older files first when ascending and newer files first otherwise, with
 * equal times comparing as 0; sortFiles uses it to sort lists in place.
 */
package co.garlador.garlador;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files by their last-modified time.
 */
final class LastModifiedComparator implements Comparator<File> {
    final boolean ascending;

    LastModifiedComparator(boolean ascending) {
        this.ascending = ascending;
    }

    @Override
    public int compare(File a, File b) {
        return compareByLastModified(a, b);
    }

    public int compareByLastModified(File a, File b) {
        int sign = ascending ? 1 : -1;
        // Comparing with > and == rather than casting the long difference to int keeps the sign
        // right for timestamps far apart.
        return sign * (a.lastModified() > b.lastModified() ? 1 : a.lastModified() == b.lastModified() ? 0 : -1);
    }
}
