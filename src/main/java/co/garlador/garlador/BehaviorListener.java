/*
 * A single callback that hands over a fetched list of share behaviors.
 */
package co.garlador.garlador;

import java.util.List;

/**
 * Gets the share behaviors, from the HTTP cache or from the backend.
 */
interface BehaviorListener {
    void onBehaviorsLoaded(List<ShareBehavior> behaviors);
}
