/*
 * Robolectric tests of how the SDK turns referral links into events and backend sessions, and of
 * how shares carry the user's identity. Each test starts the SDK through the base class's start.
 * It then feeds links in from handleDeepLink, the install-referrer receiver or an activity's VIEW
 * intent, and polls with awaitTrue because delivery is not immediate. Outcomes are read from two
 * sides: the Events listener's lists, and the events the fake backend has received, from which
 * sessionUrls picks the session-start URLs. Share tests run ShareActivity up to its chooser and
 * read the link back out of the chooser's text. forgetInstance clears the singleton so a later
 * start builds the SDK anew.
 */
package co.garlador.garlador;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DeepLinkTest extends SdkTestBase {
    /**
     * The referral code in _m is this user id with the share id appended; the tests expect the SDK
     * to split it back into SENDER and share1.
     */
    static final String SENDER = "ABCDefgh";
    static final String LINK = "https://mgcl.co/game-1/level/3?_m=" + SENDER + "share1";
    /**
     * Identifies a second device to the fake backend, so that device can post events and shares as
     * another user.
     */
    static final String OTHER_DEVICE = "other-device-000000000000";

    /** The app's EventListener: keeps what it gets. */
    static class Events extends EventListener {
        /**
         * Copy-on-write lists take the listener's adds while awaitTrue polls size and get, without
         * any locking.
         */
        final List<LinkClickedEvent> links = new CopyOnWriteArrayList<>();
        final List<ReceivedShareOpenedEvent> received = new CopyOnWriteArrayList<>();
        final List<SentShareOpenedEvent> sent = new CopyOnWriteArrayList<>();

        @Override
        public void linkClicked(LinkClickedEvent event) {
            links.add(event);
        }

        @Override
        public void receivedShareOpened(ReceivedShareOpenedEvent event) {
            received.add(event);
        }

        @Override
        public void sentShareOpened(SentShareOpenedEvent event) {
            sent.add(event);
        }
    }

    @Test
    public void linkDeliversItsReferralCodeAndRestartsTheSessionWithIt() throws Exception {
        Events events = new Events();
        start(new GarladorConfig().eventListener(events));

        // handleDeepLink returns true when it accepts the link; the event itself comes later,
        // hence the wait.
        assertTrue(Garlador.handleDeepLink(Uri.parse(LINK)));
        awaitTrue("link clicked", () -> events.links.size() == 1);
        LinkClickedEvent event = events.links.get(0);
        // The event URL keeps only the path after the first segment: /game-1/level/3 becomes
        // /level/3, with no host or query.
        assertEquals("/level/3", event.getUrl().toString());
        assertEquals(SENDER, event.getReferralCode().getUserId());
        assertEquals("share1", event.getReferralCode().getShareId());
        // Accepting the link also starts a session whose session-started event carries the full
        // link as fromUrl.
        awaitTrue("session started from the link", () -> sessionUrls().contains(LINK));
    }

    @Test
    public void aPathlessLinkOnTheDefaultHostOpensTheRootForAnAppOnItsOwnHost() throws Exception {
        Events events = new Events();
        start(new GarladorConfig().baseUrl(Uri.parse("https://links.example.com")).eventListener(events));

        // The base URL's host differs from this link's host, and the link has no path; the event
        // then points at the root.
        assertTrue(Garlador.handleDeepLink(Uri.parse("https://mgcl.co/?_m=" + SENDER + "share1")));
        awaitTrue("link clicked", () -> events.links.size() == 1);
        assertEquals("/", events.links.get(0).getUrl().toString());
    }

    @Test
    public void linkBeforeStartIsHandledByStartForTheLegacyListener() throws Exception {
        List<Event> got = new CopyOnWriteArrayList<>();
        // Called before start, when there is no instance yet; its result is not checked, only that
        // start later delivers the link.
        Garlador.handleDeepLink(Uri.parse(LINK));
        // The cast picks the start overload with the legacy listener, which receives lists of
        // Event rather than typed callbacks.
        Garlador.start(activity(), APP_CONFIG, (Garlador.OnEventsReceivedListener) got::addAll);

        awaitTrue("legacy link event", () -> got.size() == 1);
        assertEquals(EventType.LINK_CLICKED, got.get(0).type);
        assertEquals("/level/3", got.get(0).getUrl());
        // In the legacy Event the referral code prints as user id and share id joined, just as it
        // appears in the link.
        assertEquals(SENDER + "share1", got.get(0).getReferralCode().toString());
        awaitTrue("session started from the link", () -> sessionUrls().contains(LINK));
    }

    @Test
    public void onlyLinksOfTheAppAreHandledFromReferrersAndActivities() throws Exception {
        Events events = new Events();
        start(new GarladorConfig().eventListener(events));
        // A link on a foreign host is refused.
        assertFalse(Garlador.handleDeepLink(Uri.parse("https://example.com/game-1/level/3?_m=" + SENDER + "share1")));
        // A custom-scheme link with _m=short is refused here, while the game1 link with a full
        // code below is handled from an activity.
        assertFalse(Garlador.handleDeepLink(Uri.parse("game1://level/3?_m=short")));
        // The install-referrer broadcast carries the link as its referrer extra and goes through
        // the same handling as handleDeepLink.
        new ReferralReceiver().onReceive(activity(), referrer(LINK));
        awaitTrue("referrer link", () -> events.links.size() == 1 && sessionUrls().contains(LINK));
        // Exactly one session with a fromUrl so far, so the two refused links started none.
        assertEquals(List.of(LINK), sessionUrls());

        // An activity opened with a link handles it once, also when it is started again.
        String link = "game1://level/4?_m=" + SENDER + "share2";
        // setup() runs create, start and resume, and the SDK picks up the VIEW intent's data from
        // the activity.
        ActivityController<Activity> linked = Robolectric.buildActivity(Activity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
        awaitTrue("activity link", () -> events.links.size() == 2 && sessionUrls().contains(link));
        assertEquals("share2", events.links.get(1).getReferralCode().getShareId());
        // A full pause-to-resume cycle gives the SDK another chance to see the same intent.
        linked.pause().stop().restart().resume();
        // Runs what the restart posted to the main looper, so a second delivery would show up
        // before the count is checked.
        ShadowLooper.idleMainLooper();
        assertEquals(2, events.links.size());
    }

    @Test
    public void sharesOpenedByOthersReachTheSenderAndTheReceiver() throws Exception {
        // As on a device, where this normal permission of the manifest is granted at install.
        shadowOf(activity().getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        Events events = new Events();
        String userId = startForUserId(new GarladorConfig().eventListener(events));
        // The user id the app hears is the one the backend assigned to the identifier LocalStorage
        // keeps for this device.
        assertEquals(backend.userId(new LocalStorage(activity()).getIdentifier()), userId);

        // Our share, opened on another device, reaches us with our next events.
        String ourLink = sharedLink(shareUpToChooser(Garlador.getInstance()));
        // The shared link carries our user id at the start of its _m value.
        assertTrue(ourLink, ourLink.contains("_m=" + userId));
        // Waits for the share to reach the backend before another device opens its link.
        assertTrue(backend.await("POST", "/shares", 1, 10000));
        // The other device reports a session started from our link, which the backend can tie to
        // our share.
        backend.post(OTHER_DEVICE, "/events", sessionStarted(ourLink));
        String otherUserId = backend.userId(OTHER_DEVICE);
        // The connectivity broadcast prompts the SDK's next exchange with the backend, and the
        // news of the opened share comes back with it.
        activity().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        awaitTrue("sent share opened", () -> events.sent.size() == 1);
        assertEquals(otherUserId, events.sent.get(0).getReceiverUserId());
        // The share's referral code equals the _m value of the link we shared.
        assertEquals(Uri.parse(ourLink).getQueryParameter("_m"),
                events.sent.get(0).getShare().getReferralCode().toString());

        // A share of the other device, opened here.
        backend.post(OTHER_DEVICE, "/shares", "{\"data\":{\"shareId\":\"theirs1\",\"url\":\"/level/5\"}}");
        // The other device's share was posted first, so opening its link here names that device's
        // user as the sender.
        assertTrue(Garlador.handleDeepLink(Uri.parse("https://mgcl.co/game-1/level/5?_m=" + otherUserId + "theirs1")));
        awaitTrue("received share opened", () -> events.received.size() == 1);
        assertEquals(otherUserId, events.received.get(0).getSenderUserId());
        assertEquals(otherUserId + "theirs1", events.received.get(0).getShare().getReferralCode().toString());
    }

    @Test
    public void resetIdentityGivesTheNextStartANewIdentity() throws Exception {
        String firstUserId = startForUserId(new GarladorConfig());
        String firstDevice = new LocalStorage(activity()).getIdentifier();

        Garlador.resetIdentity();
        // resetIdentity alone leaves the old instance in place; clearing the singleton lets start
        // construct again with the new identity.
        forgetInstance();
        String secondUserId = startForUserId(new GarladorConfig());
        String secondDevice = new LocalStorage(activity()).getIdentifier();
        // A reset gives a new device identifier and, through the backend, a new user id.
        assertNotEquals(firstDevice, secondDevice);
        assertEquals(backend.userId(secondDevice), secondUserId);
        assertNotEquals(firstUserId, secondUserId);
    }

    @Test
    public void shareRightAfterResetCarriesNoOldUserId() throws Exception {
        String firstUserId = startForUserId(new GarladorConfig());

        // The backend does not answer yet, so the new identity has no user id.
        backend.failNext("POST", "/events", 503, 100);
        Garlador.resetIdentity();
        forgetInstance();
        // The share is made at once, before the new identity has a user id, and its link must not
        // fall back to the first one.
        String link = sharedLink(shareUpToChooser(start(new GarladorConfig())));
        assertFalse(link, link.contains(firstUserId));
    }

    @Test
    @SuppressWarnings("deprecation")
    public void dismissedChooserReachesTheDeprecatedShareListener() throws Exception {
        Garlador garlador = start(new GarladorConfig());
        List<String> calls = new CopyOnWriteArrayList<>();
        garlador.setShareListener(new Garlador.ShareListener() {
            @Override
            public void shareCompleted() {
                calls.add("completed");
            }

            @Override
            public void shareDismissed() {
                calls.add("dismissed");
            }
        });
        ActivityController<ShareActivity> shareActivity = shareUpToChooser(garlador);
        // The chooser was started for a result; answering it with RESULT_CANCELED counts as a
        // dismissal.
        Intent chooser = shadowOf(shareActivity.get()).getNextStartedActivityForResult().intent;
        shadowOf(shareActivity.get()).receiveResult(chooser, Activity.RESULT_CANCELED, null);

        awaitTrue("share listener", () -> !calls.isEmpty());
        assertEquals(List.of("dismissed"), calls);
        // The dismissal is also sent to the backend as a share-dismissed event.
        awaitTrue("dismissal logged", () -> backend.events().stream()
                .anyMatch(e -> "share-dismissed".equals(e.get("type").getAsString())));
    }

    /** The fromUrl of each session-started event the backend got that had one, in order. */
    List<String> sessionUrls() {
        // A session-started event whose data has no fromUrl, or a JSON null there, is skipped
        // rather than failing getAsString.
        return backend.events().stream()
                .filter(e -> "session-started".equals(e.get("type").getAsString()))
                .map(e -> e.getAsJsonObject("data").get("fromUrl"))
                .filter(url -> url != null && !url.isJsonNull())
                .map(JsonElement::getAsString)
                .collect(Collectors.toList());
    }

    /** Starts the SDK and returns the user id that the app then hears from the backend. */
    String startForUserId(GarladorConfig config) throws Exception {
        List<String> userIds = new CopyOnWriteArrayList<>();
        // The listener is set after start; the wait covers a user id that arrives later, and only
        // the first one is returned.
        start(config).setOnUserIdReceivedListener(userIds::add);
        awaitTrue("user id", () -> !userIds.isEmpty());
        return userIds.get(0);
    }

    static Intent referrer(String value) {
        // This is the broadcast ReferralReceiver handles, with the value under the referrer extra.
        return new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", value);
    }

    static String sessionStarted(String fromUrl) {
        JsonObject data = new JsonObject();
        data.addProperty("fromUrl", fromUrl);
        JsonObject event = new JsonObject();
        event.addProperty("type", "session-started");
        event.add("data", data);
        // Wraps the one event in a data array, the body the fake backend's events endpoint is
        // given here.
        return "{\"data\":[" + event + "]}";
    }

    /** Shares through the SDK up to the chooser that ShareActivity starts. */
    ActivityController<ShareActivity> shareUpToChooser(Garlador garlador) throws Exception {
        // share() starts ShareActivity from the app's activity; Robolectric records that start
        // instead of running it.
        garlador.share(activity());
        awaitTrue("share activity", () -> shadowOf(activity()).peekNextStartedActivity() != null);
        // Builds the recorded ShareActivity and runs setup, which makes it start the chooser for a
        // result.
        return Robolectric.buildActivity(ShareActivity.class, shadowOf(activity()).getNextStartedActivity()).setup();
    }

    /** The link in the text of the share's chooser. */
    static String sharedLink(ActivityController<ShareActivity> shareActivity) {
        // Peeks so the chooser stays queued for any caller that later takes it with
        // getNextStartedActivityForResult.
        Intent chooser = shadowOf(shareActivity.get()).peekNextStartedActivityForResult().intent;
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The link is the first https token of the text the chooser's target intent would send.
        Matcher link = Pattern.compile("https://\\S+").matcher(target.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(link.find());
        return link.group();
    }

    /** Lets the next start() construct again, as a new process would. */
    static void forgetInstance() throws Exception {
        // Sets the static instance field to null by reflection; setAccessible lets the test write
        // it whatever its access level.
        Field instance = Garlador.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
