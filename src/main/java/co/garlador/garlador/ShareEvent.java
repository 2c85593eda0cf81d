/*
 * Base of every event the SDK logs: subclasses pass a type string and session id, and each event
 * builds its own DeviceSessionInfo, handing it this event.
 */
package co.garlador.garlador;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * An event for the backend's event log: its type, when it happened, and details in data.
 */
class ShareEvent {
    /**
     * The host app's version, sent with the session details once VersionReporter knows it.
     */
    static volatile String version;

    @SerializedName("type")
    final String type;

    @SerializedName("createdAt")
    Date createdAt = GarladorUtils.currentDate();

    @SerializedName("data")
    DeviceSessionInfo data;

    ShareEvent(String type, String sessionId) {
        this.type = type;
        // data exists once super returns, so subclass constructors can set fields such as
        // sharingId right after it.
        this.data = new DeviceSessionInfo(this, sessionId);
    }
}
