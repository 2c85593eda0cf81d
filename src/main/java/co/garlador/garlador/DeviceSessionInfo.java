/*
 * Session record serialized with Gson under the @SerializedName keys. The three-argument
 * constructor adds device and SDK details from android.os.Build; the two-argument one sets only
 * the share event and session id.
 */
package co.garlador.garlador;

import android.os.Build;
import android.support.annotation.Nullable;
import com.google.gson.annotations.SerializedName;

class DeviceSessionInfo {
    @SerializedName("sharingId")
    String sharingId;
    @SerializedName("fromUrl")
    String fromUrl;
    @SerializedName("channel")
    String channel;
    @SerializedName("hardware")
    String hardware;
    @SerializedName("os")
    String os;
    @SerializedName("apiLevel")
    Integer apiLevel;
    @SerializedName("sessionId")
    String sessionId;
    @SerializedName("SDKVersion")
    String sdkVersion;
    @SerializedName("version")
    String version;
    @SerializedName("packageVersion")
    String packageVersion;

    /**
     * Marked transient, so Gson excludes it from the JSON.
     */
    final transient ShareEvent shareEvent;

    DeviceSessionInfo(ShareEvent shareEvent, String sessionId, @Nullable String fromUrl) {
        // Delegates first so the final shareEvent is assigned exactly once; sharingId, channel and
        // packageVersion are set by neither constructor.
        this(shareEvent, sessionId);
        this.fromUrl = fromUrl;
        this.hardware = Build.MODEL;
        this.version = ShareEvent.version;
        this.os = Build.VERSION.RELEASE;
        this.apiLevel = Build.VERSION.SDK_INT;
        this.sdkVersion = "4.3.1";
    }

    DeviceSessionInfo(ShareEvent shareEvent, String sessionId) {
        this.shareEvent = shareEvent;
        this.sessionId = sessionId;
    }
}
