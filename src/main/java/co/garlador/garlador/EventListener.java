package co.garlador.garlador;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

/**
 * Gets the events of links and shares. Set it with {@link GarladorConfig#eventListener}; the
 * methods are called on the thread that called Garlador.start().
 */
@Keep
public abstract class EventListener extends BaseEventListener {
    /** The app was opened from a link. */
    @Keep
    public abstract void linkClicked(@NonNull LinkClickedEvent event);

    /** This user opened a share that someone else sent. */
    @Keep
    public abstract void receivedShareOpened(@NonNull ReceivedShareOpenedEvent event);

    /** A share that this user sent was opened by someone else. */
    @Keep
    public abstract void sentShareOpened(@NonNull SentShareOpenedEvent event);
}
