/*
 * Collects the key and secret, a device id and media types, then build() turns them into fixed
 * headers inside a HeadersInterceptor. The values are read once in build(), so later setDeviceId
 * or addMimeType calls do not change an interceptor already built.
 */
package co.garlador.garlador;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Credentials;
import okhttp3.Headers;
import okhttp3.Interceptor;

/**
 * Builds the interceptor that signs each API request: the app's credentials, this install's
 * identifier and the media types the SDK can share.
 */
class ApiUrlBuilder {
    private final String apiKey;
    private final String apiSecret;
    private final List<String> mimeTypes = new ArrayList<>();
    private String deviceId;

    ApiUrlBuilder(@NonNull String apiKey, @NonNull String apiSecret) {
        this.apiKey = apiKey;
        this.apiSecret = apiSecret;
    }

    ApiUrlBuilder setDeviceId(String deviceId) {
        this.deviceId = deviceId;
        return this;
    }

    ApiUrlBuilder addMimeType(String mimeType) {
        mimeTypes.add(mimeType);
        return this;
    }

    Interceptor build() {
        // This is HTTP Basic credentials: the key and secret joined by a colon, Base64-encoded and
        // prefixed with "Basic ".
        final String authorization = Credentials.basic(apiKey, apiSecret);
        // If setDeviceId was never called, this header carries the text "null".
        final String device = String.valueOf(deviceId);
        final String mediaTypes = GarladorUtils.join(mimeTypes, ",");
        return new HeadersInterceptor(new Headers.Builder()
                .add("Authorization", authorization)
                .add("X-Garlador-Device", device)
                .add("X-Garlador-Media-Types", mediaTypes)
                .build());
    }
}
