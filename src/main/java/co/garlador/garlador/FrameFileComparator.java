/*
 * Comparator that sorts frame files numerically by name, so "10" follows "9" instead of preceding
 * it as text would.
 */
package co.garlador.garlador;

import java.io.File;
import java.util.Comparator;

/**
 * Orders frame files by their frame number, which is their name.
 */
class FrameFileComparator implements Comparator<File> {
    @Override
    public int compare(File a, File b) {
        // A name that is not an integer makes parseInt throw NumberFormatException and aborts the
        // sort.
        return Integer.compare(Integer.parseInt(a.getName()), Integer.parseInt(b.getName()));
    }
}
