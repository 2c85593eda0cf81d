package co.garlador.garlador;

import android.support.annotation.Keep;

/**
 * How the colors of a GIF are chosen. The ordinal is the encode type passed to libgarlador.
 */
@Keep
public enum GifColorTable {
    /**
     * Each frame gets its own palette.
     */
    DYNAMIC,
    /**
     * One palette, analysed from all frames.
     */
    ANALYZED,
    /**
     * One fixed palette, the same for every GIF.
     */
    FIXED
}
