/*
 * Parses the config string with one pattern and keeps its three parts for the rest of the SDK.
 */
package co.garlador.garlador;

import android.support.annotation.NonNull;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app config given to Garlador.start(): "appId:apiKey:apiSecret", each part made of letters,
 * digits, '-' and '_'. Anything else is refused with an IllegalArgumentException.
 */
final class AppConfig {
    private static final Pattern FORMAT = Pattern.compile("([A-Za-z0-9_-]+):([A-Za-z0-9_-]+):([A-Za-z0-9_-]+)");

    private final String appId;
    private final String apiKey;
    private final String apiSecret;

    private AppConfig(String appId, String apiKey, String apiSecret) {
        this.appId = appId;
        this.apiKey = apiKey;
        this.apiSecret = apiSecret;
    }

    @NonNull
    static AppConfig parse(String raw) {
        // Leading and trailing spaces are dropped. Null is matched as an empty string, so it fails
        // like any other bad input.
        Matcher matcher = FORMAT.matcher(raw == null ? "" : raw.trim());
        // matches() needs the whole string to fit, so "a:b" and "a:b:c:d" are refused while "
        // a:b:c " is accepted.
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Invalid app config, expected \"appId:apiKey:apiSecret\"");
        }
        return new AppConfig(matcher.group(1), matcher.group(2), matcher.group(3));
    }

    String getAppId() {
        return appId;
    }

    String getApiKey() {
        return apiKey;
    }

    String getApiSecret() {
        return apiSecret;
    }

    /**
     * The path of the app's links on the link domain.
     */
    String getBaseUrl() {
        // An appId of example-game gives "/example-game".
        return "/" + appId;
    }
}
