package co.garlador.garlador;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class StartTest extends SdkTestBase {

    @Test
    public void startBuildsOneInstanceAndSendsTheSessionStart() throws Exception {
        Garlador first = start(new GarladorConfig());
        assertNotNull(first);
        assertSame(first, Garlador.start(activity(), "other:config:ignored", new GarladorConfig()));

        assertTrue(backend.await("POST", "/events", 1, 10000));
        JsonObject event = backend.events().get(0);
        assertEquals("session-started", event.get("type").getAsString());
        assertEquals("4.3.1", event.getAsJsonObject("data").get("SDKVersion").getAsString());
    }

    @Test
    public void badAppConfigIsLoggedAndGivesNull() {
        assertNull(Garlador.start(activity(), "not a config", new GarladorConfig()));
        assertNull(Garlador.getInstance());
        assertTrue(ShadowLog.getLogsForTag("Garlador").stream()
                .anyMatch(log -> log.msg.contains("Invalid app config")));
    }
}
