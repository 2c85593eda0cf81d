/*
 * Builds the "session-started" share event, attaching a description of the deep link that opened
 * the session. Links that toDeepLink() does not recognize but that carry a path or query have
 * those parts replaced before the URL is stored in the event data.
 */
package co.garlador.garlador;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.Locale;

class SessionStartedEvent extends ShareEvent {

    private SessionStartedEvent(String sessionId, @Nullable Uri baseUri, @Nullable Uri deepLink) {
        super("session-started", sessionId);
        // With no deep link, the event carries a null URL.
        String url = deepLink != null ? redactUrl(baseUri, deepLink) : null;
        data = new DeviceSessionInfo(this, sessionId, url);
    }

    private String redactUrl(@NonNull Uri baseUri, @Nullable Uri deepLink) {
        if (deepLink == null) {
            return null;
        } else if (GarladorUtils.toDeepLink(baseUri, deepLink) != null) {
            return deepLink.toString();
        } else {
            String scheme = deepLink.getScheme();
            String path = deepLink.getPath();
            if ((path != null && !path.equals("/") && !path.equals(""))
                    || deepLink.getQuery() != null) {
                if (Diagnostics.isEnabled()) {
                    Log.d("Garlador", "Redacting details from potentially sensitive url");
                }
                String host = deepLink.getHost() == null ? "" : deepLink.getHost();
                return scheme == null ? String.format(Locale.ENGLISH, "%s/<REDACTED>", host) : String.format(Locale.ENGLISH, "%s://%s/<REDACTED>", scheme, host);
            } else {
                return deepLink.toString();
            }
        }
    }

    public static SessionStartedEvent create(String sessionId, @NonNull Uri baseUri, @Nullable Uri deepLink) {
        return new SessionStartedEvent(sessionId, baseUri, deepLink);
    }
}
