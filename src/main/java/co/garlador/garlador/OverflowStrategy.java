package co.garlador.garlador;

import android.support.annotation.Keep;

/**
 * Which frames a recording keeps once it has more than its maximum.
 */
@Keep
public enum OverflowStrategy {
    /** The newest frames. */
    LATEST,
    /** Frames spread over the whole recording. */
    TIMELAPSE,
    /** The frames around the best score, see Garlador.registerScoreChange. */
    HIGHLIGHT
}
