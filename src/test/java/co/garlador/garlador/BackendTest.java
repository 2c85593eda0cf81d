/*
 * Robolectric tests that run the SDK against the test backend and check what reaches it:
 * rate-limited issue reports, retries of failed shares, media and events, sampled metrics,
 * malformed replies and cached share behaviors. Each test starts the SDK through start, then waits
 * on the backend or on the ApiClient's task queue before asserting. The private helpers wait for a
 * user id, drive connectivity broadcasts and drain the ApiClient's queue by posting a latch behind
 * the tasks already queued.
 */
package co.garlador.garlador;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Parcelable;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * SdkTestBase supplies start, backend, activity and the awaitTrue, captureFrames, gameView and
 * addShareTarget helpers used here.
 */
public class BackendTest extends SdkTestBase {

    @Test
    public void debugDataAndSdkErrorsGoToIssuesAtMostOncePer30Seconds() throws Exception {
        Garlador garlador = start(new GarladorConfig());
        ApiClient api = garlador.sharingManager.apiClient;
        // Reflection reaches ApiClient's lastDebugDataTime so the test controls the 30-second
        // window.
        Field last = ApiClient.class.getDeclaredField("lastDebugDataTime");
        last.setAccessible(true);
        last.setLong(api, 0); // nothing else sent within the window
        Garlador.submitDebugData("first");
        // The second report falls inside the window the first one opened, so only one issue
        // reaches the backend.
        Garlador.submitDebugData("second");
        awaitTasks(api);
        assertEquals(1, backend.issues().size());

        // 30 s later an SDK error goes out through the same submitter.
        last.setLong(api, last.getLong(api) - 30000);
        // An SDK error goes to the same issues endpoint, titled Uncaught RuntimeException, with
        // the stack trace in its data.
        Diagnostics.logException(new IllegalStateException("boom"));
        awaitTasks(api);

        List<JsonObject> issues = backend.issues();
        assertEquals(2, issues.size());
        assertEquals("first", issues.get(0).get("text").getAsString());
        JsonObject device = issues.get(0).getAsJsonObject("data");
        assertEquals("Android", device.get("platform").getAsString());
        // The device data of an issue must carry the platform, this SDK version string and the
        // host package name.
        assertEquals("4.3.1", device.get("sdkVersion").getAsString());
        assertEquals(activity().getPackageName(), device.get("package").getAsString());
        assertEquals("Uncaught RuntimeException", issues.get(1).get("text").getAsString());
        String trace = issues.get(1).getAsJsonObject("data").get("stacktrace").getAsString();
        assertTrue(trace, trace.startsWith("java.lang.IllegalStateException: boom"));
    }

    @Test
    public void connectivityUploadsUnsentSharesAndMediaFromTheRetryFolderOnce() throws Exception {
        // Granting ACCESS_NETWORK_STATE lets connectivity broadcasts drive the retries in this
        // test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        backend.failNext("POST", "/shares", 400, 1); // a 4xx sends the share again at once,
        backend.failNext("POST", "/shares", 500, 1); // a 5xx leaves it for the next connectivity
        backend.failNext("POST", "/gifs", 500, 1);   // and puts the media into the retry folder
        Garlador garlador = startWithUserId();
        captureFrames(garlador, gameView(80, 60), null, Color.RED, Color.BLUE);
        garlador.share(activity());
        File retryDir = new File(activity().getFilesDir(), "Garlador-Retry");
        // Two share POSTs are expected, the one failing with 400 and its immediate resend failing
        // with 500, while the failed gif upload leaves one file in Garlador-Retry.
        awaitTrue("failed uploads", () -> backend.requests("POST", "/shares") == 2
                && retryDir.list() != null && retryDir.list().length == 1);
        String shareId = garlador.sharingManager.getLastShare().getShareId();
        // The stored gif bytes are kept to compare with what the backend receives later.
        byte[] gif = Files.readAllBytes(new File(retryDir, shareId + ".gif").toPath());
        awaitTasks(garlador.sharingManager.apiClient);
        // Both share POSTs failed, so the backend holds no share yet.
        assertNull(backend.share(shareId));

        // One broadcast sends the share a third time and uploads the saved gif byte for byte.
        connectivityChange();
        assertEquals(3, backend.requests("POST", "/shares"));
        assertArrayEquals(gif, backend.media(shareId));

        // The sent media left the retry folder: later connectivity changes send no more of it.
        connectivityChange();
        assertEquals(0, retryDir.list().length);
        // Two gif uploads in all: the failed one and the one after the first broadcast.
        assertEquals(2, backend.requests("POST", "/gifs"));
    }

    @Test
    public void withoutNetworkPermissionTheRetryTimerSendsFailedEventsAgain() throws Exception {
        // The first events POST fails with 500, and without the network permission only the retry
        // timer can send it again.
        backend.failNext("POST", "/events", 500, 1);
        Garlador garlador = start(new GarladorConfig());
        assertTrue(backend.await("POST", "/events", 1, 10000));
        awaitTasks(garlador.sharingManager.apiClient);
        // The failed batch left the backend with no stored events.
        assertTrue(backend.events().isEmpty());

        // Advancing the Robolectric clock by five minutes is enough to fire the retry timer, which
        // resends the session-started event.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        awaitTrue("events sent again", () -> backend.events().size() == 1);
        assertEquals("session-started", backend.events().get(0).get("type").getAsString());
    }

    @Test
    public void backendConfigSamplesActionsThatTheNextEventsBring() throws Exception {
        backend.setConfig("instrumentationRate", 1); // every action is sampled
        Garlador garlador = startWithUserId();
        captureFrames(garlador, gameView(80, 60), null, Color.RED, Color.BLUE);
        garlador.share(activity());
        awaitTrue("share uploaded", () -> backend.shares().size() == 1
                && shadowOf(activity()).peekNextStartedActivity() != null);
        CountDownLatch shareDone = new CountDownLatch(1);
        garlador.sharingManager.handler.post(shareDone::countDown); // after the share's own task
        assertTrue(shareDone.await(10, TimeUnit.SECONDS));
        awaitTasks(garlador.sharingManager.apiClient);

        // Sampled actions travel with the next events request, so flush forces one.
        garlador.sdkComponents.flush();
        Map<String, Double> timings = new HashMap<>();
        // Gathers each action's name and duration from every metrics batch, checking the context
        // platform and a rate of 1 on each, until share, share.async, encode and http have all
        // appeared.
        awaitTrue("sampled actions", () -> {
            for (JsonObject batch : backend.metrics()) {
                assertEquals("Android", batch.getAsJsonObject("context").get("platform").getAsString());
                for (JsonElement element : batch.getAsJsonArray("data")) {
                    JsonObject action = element.getAsJsonObject();
                    timings.put(action.get("name").getAsString(), action.get("durationMs").getAsDouble());
                    assertEquals(1, action.getAsJsonObject("data").get("instrumentationRate").getAsInt());
                }
            }
            return timings.keySet().containsAll(List.of("share", "share.async", "encode", "http"));
        });
        // encode and http must report real work, not zero durations.
        assertTrue(timings.toString(), timings.get("encode") > 0 && timings.get("http") > 0);
    }

    @Test
    public void malformedEventsReplyIsDroppedAndTheNextReplyApplies() throws Exception {
        // The first events reply is malformed, so no referral code is stored from it.
        backend.malformedNext("POST", "/events");
        Garlador garlador = start(new GarladorConfig());
        assertTrue(backend.await("POST", "/events", 1, 10000));
        awaitTasks(garlador.sharingManager.apiClient);
        SharedPreferences preferences = BitmapLoader.getInstance().getPreferences();
        assertNull(preferences.getString("garlador-referral-link", null));

        // A second flush gets a well-formed reply whose referral code is the user id the backend
        // gave this device.
        garlador.sdkComponents.flush();
        String userId = backend.userId(new LocalStorage(activity()).getIdentifier());
        awaitTrue("referral code", () -> userId.equals(preferences.getString("garlador-referral-link", null)));
        // The events did arrive, so they are not sent again.
        assertEquals(1, backend.events().size());
    }

    @Test
    public void shareBehaviorsAreCachedAndSortOrHideShareTargets() throws Exception {
        // Three targets accept image/gif; the behaviors give b index 1, hide c with 0 and leave a
        // unset.
        for (String name : new String[]{"a", "b", "c"}) {
            addShareTarget("com.example." + name, "com.example." + name + ".Send", "image/gif");
        }
        backend.setShareBehaviors("LINK_IMAGE", Map.of("com.example.b/com.example.b.Send", 1,
                "com.example.c/com.example.c.Send", 0));
        Garlador garlador = startWithUserId();
        ApiClient api = garlador.sharingManager.apiClient;
        // The behaviors are fetched once at start, counted as one GET to /apps/.
        awaitTrue("behaviors fetched", () -> backend.requests("GET", "/apps/") == 1);
        awaitTasks(api);

        // Forget them; a second fetch while fresh answers from the HTTP cache.
        garlador.sharingManager.onBehaviorsLoaded(Collections.emptyList());
        api.fetchShareBehaviors();
        awaitTasks(api);
        assertEquals(1, backend.requests("GET", "/apps/"));

        garlador.share(activity());
        awaitTrue("share activity", () -> shadowOf(activity()).peekNextStartedActivity() != null);
        // The started activity carries the share intent under EXTRA_SHARE_INTENT; its initial
        // intents followed by its main intent give the order the user sees.
        Intent chooser = shadowOf(activity()).getNextStartedActivity().getParcelableExtra("EXTRA_SHARE_INTENT");
        List<String> order = new ArrayList<>();
        for (Parcelable intent : chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)) {
            order.add(((Intent) intent).getComponent().getPackageName());
        }
        order.add(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getComponent().getPackageName());
        // c, mapped to 0, is missing, and b, mapped to 1, comes before the unmapped a.
        assertEquals(List.of("com.example.b", "com.example.a"), order);
    }

    /** Sends a connectivity broadcast and waits for the events that the SDK sends last on it. */
    private void connectivityChange() throws Exception {
        // The count is taken before the broadcast, so the wait ends only on a new events request.
        int eventRequests = backend.requests("POST", "/events");
        activity().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        awaitTrue("events", () -> backend.requests("POST", "/events") > eventRequests);
    }

    /** Starts the SDK and waits until the backend has given this device its user id. */
    private Garlador startWithUserId() throws Exception {
        Garlador garlador = start(new GarladorConfig());
        // Both the backend's user id for this device and the stored referral code must exist
        // before a test goes on.
        awaitTrue("user id", () -> backend.userId(new LocalStorage(activity()).getIdentifier()) != null
                && BitmapLoader.getInstance().getPreferences().contains("garlador-referral-link"));
        return garlador;
    }

    /** Waits until the API client has run every task queued so far (they run one after another). */
    private static void awaitTasks(ApiClient api) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // The latch is queued behind every task posted so far, so its countdown means those tasks
        // are done; the wait is bounded at ten seconds.
        api.post(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }
}
