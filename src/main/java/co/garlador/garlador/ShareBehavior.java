/*
 * Plain data with no logic; type picks which of the four share kinds the map of target sort
 * indexes belongs to.
 */
package co.garlador.garlador;

import java.util.Map;

/**
 * How share targets are ordered for one kind of share: each target key maps to its sort index,
 * and 0 hides the target.
 */
class ShareBehavior {
    enum Type { LINK_IMAGE, LINK_GIF, MEDIA_GIF, MEDIA_IMAGE }

    Type type;
    Map<String, Integer> behaviors;
}
