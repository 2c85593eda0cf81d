/*
 * Base of the backend's share notifications: Gson fills the share, the first-session flag and the
 * creation time by their JSON keys, and the nested Deserializer picks the concrete subclass from
 * the type field.
 */
package co.garlador.garlador;

import android.support.annotation.Keep;
import android.support.annotation.Nullable;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Type;
import java.util.Date;

/**
 * An event that the backend sends to this device about one of the shares.
 */
abstract class NotificationEvent {
    @SerializedName("share")
    private Share share;

    /**
     * A missing isFirstSession key leaves this false.
     */
    @SerializedName("isFirstSession")
    private boolean firstSession;

    @SerializedName("createdAt")
    private Date createdAt;

    @Keep
    @Nullable
    public Share getShare() {
        return share;
    }

    @Keep
    public boolean isFirstSession() {
        return firstSession;
    }

    @Keep
    @Nullable
    public Date getCreatedAt() {
        return createdAt;
    }

    /**
     * Picks the event class by the "type" property; unknown types read as null.
     */
    static class Deserializer implements JsonDeserializer<NotificationEvent> {
        @Override
        public NotificationEvent deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            // getAsJsonObject throws IllegalStateException when the element is not a JSON object.
            JsonElement type = json.getAsJsonObject().get("type");
            if (type == null) {
                // A missing type fails the whole parse, unlike an unknown type.
                throw new JsonParseException("Notification event without a type");
            }
            switch (type.getAsString()) {
                case "sentShareOpened":
                    return context.deserialize(json, SentShareOpenedEvent.class);
                case "receivedShareOpened":
                    return context.deserialize(json, ReceivedShareOpenedEvent.class);
                default:
                    // type is the JsonElement itself, so the log shows its JSON text with quotes.
                    Diagnostics.logDebug("Ignoring notification event of type " + type);
                    // Callers reading a list of events must skip the null entries this leaves.
                    return null;
            }
        }
    }
}
