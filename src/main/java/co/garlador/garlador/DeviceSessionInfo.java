package co.garlador.garlador;

import android.os.Build;
import android.support.annotation.Nullable;

class DeviceSessionInfo {
    @JsonField(name = "sharingId")
    String sharingId;
    @JsonField(name = "fromUrl")
    String fromUrl;
    @JsonField(name = "channel")
    String channel;
    @JsonField(name = "hardware")
    String hardware;
    @JsonField(name = "os")
    String os;
    @JsonField(name = "apiLevel")
    Integer apiLevel;
    @JsonField(name = "sessionId")
    String sessionId;
    @JsonField(name = "SDKVersion")
    String sdkVersion;
    @JsonField(name = "version")
    String version;
    @JsonField(name = "packageVersion")
    String packageVersion;

    final ShareEvent shareEvent;

    DeviceSessionInfo(ShareEvent shareEvent, String sessionId, @Nullable String fromUrl) {
        // Fills the device fields from Build. The two-argument constructor leaves them and fromUrl
        // null.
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
