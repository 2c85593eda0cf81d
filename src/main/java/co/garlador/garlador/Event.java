/*
 * Holds one link or share event as Gson-serializable data: its type, a first-session flag, a
 * free-form data map, a creation time and an attached share. The constructor seeds the map with
 * url and referralCode, and the getters read typed values back out of it by key.
 */
package co.garlador.garlador;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import com.google.gson.annotations.SerializedName;

@Deprecated
public final class Event implements Serializable {
    @Keep
    @NonNull
    @SerializedName("type")
    public final EventType type;

    @SerializedName("isFirstSession")
    private final boolean firstSession;

    @SerializedName("data")
    private final Map<String, Object> data;

    @SerializedName("createdAt")
    private Date createdAt;

    @SerializedName("share")
    private Share share;

    /**
     * referralCode is stored even when null, so a freshly built map always holds both keys.
     */
    Event(@NonNull EventType type, boolean firstSession,
          @NonNull String url, @Nullable ReferralCode referralCode) {
        this.type = type;
        this.firstSession = firstSession;
        this.data = new HashMap<>();
        this.data.put("url", url);
        this.data.put("referralCode", referralCode);
    }

    @Keep
    @Nullable
    public Share getShare() {
        return share;
    }

    void setShare(Share share) {
        this.share = share;
    }

    @Keep
    @NonNull
    public Map<String, Object> getData() {
        return data;
    }

    @Keep
    @Nullable
    public String getReceiverUserId() {
        // The constructor never sets the sender and receiver keys, so these return null unless the
        // map gets them some other way.
        return (String) getData().get("receiverUserId");
    }

    @Keep
    @Nullable
    public String getSenderUserId() {
        return (String) getData().get("senderUserId");
    }

    @Keep
    @Nullable
    public ReferralCode getReferralCode() {
        return (ReferralCode) getData().get("referralCode");
    }

    @Keep
    @NonNull
    public String getUrl() {
        String url = (String) getData().get("url");
        // A missing url reads as "/" rather than null.
        return url == null ? "/" : url;
    }

    @Keep
    public boolean isFirstSession() {
        // LINK_CLICKED always reports false here, whatever flag was stored.
        if (this.type == EventType.LINK_CLICKED) {
            Diagnostics.warn("Event.isFirstSession() is always false for " +
                    "LINK_CLICKED events, this is only useful for " +
                    "SENT_SHARE_OPENED/RECEIVED_SHARE_OPENED");
            return false;
        }
        return this.firstSession;
    }

    @Keep
    @Nullable
    public Date getCreatedAt() {
        return createdAt;
    }

    @NonNull
    @Override
    public String toString() {
        return "Event{" +
                "type=" + type +
                ", data=" + data +
                ", firstSession=" + firstSession +
                ", createdAt=" + createdAt +
                ", share=" + share +
                '}';
    }

    void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }
}
