/*
 * Two public constants with no data, kept by @Keep so their names survive code shrinking.
 */
package co.garlador.garlador;

import android.support.annotation.Keep;

/**
 * What a share leads with: the link, or the media.
 */
@Keep
public enum SharingStrategy {
    LINK,
    MEDIA
}
