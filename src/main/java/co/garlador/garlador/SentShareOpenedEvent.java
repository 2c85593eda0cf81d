/*
 * Gson fills receiverUserId from the key of the same name in a backend notification; the getter
 * returns null when the key was missing.
 */
package co.garlador.garlador;

import android.support.annotation.Keep;
import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

/**
 * A share that this user sent was opened by someone else.
 */
@Keep
public final class SentShareOpenedEvent extends NotificationEvent {
    @SerializedName("receiverUserId")
    private String receiverUserId;

    @Keep
    @Nullable
    public String getReceiverUserId() {
        return receiverUserId;
    }
}
