/*
 * Chosen by NotificationEvent.Deserializer for the type receivedShareOpened; Gson fills
 * senderUserId from the key of the same name and leaves it null when the key is absent.
 */
package co.garlador.garlador;

import android.support.annotation.Keep;
import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

/**
 * This user opened a share that someone else sent.
 */
@Keep
public final class ReceivedShareOpenedEvent extends NotificationEvent {
    @SerializedName("senderUserId")
    private String senderUserId;

    @Keep
    @Nullable
    public String getSenderUserId() {
        return senderUserId;
    }
}
