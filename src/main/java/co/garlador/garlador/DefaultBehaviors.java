/*
 * Holds four empty, immutable behavior maps, one for each pairing of link or media with GIF or
 * image, and cannot be instantiated.
 */
package co.garlador.garlador;

import java.util.Collections;
import java.util.Map;

/**
 * Share behaviors used until the backend has sent its own: no target is moved or hidden.
 */
final class DefaultBehaviors {
    /**
     * Collections.emptyMap() is immutable, so these maps can be shared freely but never filled in
     * place.
     */
    static final Map<String, Integer> LINK_GIF = Collections.emptyMap();
    static final Map<String, Integer> LINK_IMAGE = Collections.emptyMap();
    static final Map<String, Integer> MEDIA_GIF = Collections.emptyMap();
    static final Map<String, Integer> MEDIA_IMAGE = Collections.emptyMap();

    private DefaultBehaviors() {
    }
}
