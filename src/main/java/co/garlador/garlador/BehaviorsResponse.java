/*
 * Gson reads the behaviors reply into this class, and a reply without shareBehaviors keeps the
 * empty list.
 */
package co.garlador.garlador;

import java.util.Collections;
import java.util.List;

/**
 * The backend's reply to the share behaviors request.
 */
class BehaviorsResponse {
    List<ShareBehavior> shareBehaviors = Collections.emptyList();
}
