package co.garlador.garlador;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Parcelable;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SharingTest extends SdkTestBase {

    private ActivityController<ShareActivity> shareActivity;
    private Intent chooser;

    /** Waits for the share's ShareActivity, runs it and returns the chooser that it starts. */
    private Intent openChooser() throws Exception {
        awaitTrue("share activity", () -> shadowOf(activity()).peekNextStartedActivity() != null);
        shareActivity = Robolectric.buildActivity(ShareActivity.class, shadowOf(activity()).getNextStartedActivity()).setup();
        chooser = shadowOf(shareActivity.get()).getNextStartedActivityForResult().intent;
        shadowOf(activity()).clearNextStartedActivities(); // the chooser, in the app-wide list too
        return chooser;
    }

    /** The chooser returns: the user shared. */
    private void finishShare() {
        shadowOf(shareActivity.get()).receiveResult(chooser, Activity.RESULT_OK, null);
    }

    /** The intents that the chooser offers: its initial intents, then its main intent. */
    private static List<Intent> offered(Intent chooser) {
        List<Intent> intents = new ArrayList<>();
        for (Parcelable intent : chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)) {
            intents.add((Intent) intent);
        }
        intents.add(chooser.getParcelableExtra(Intent.EXTRA_INTENT));
        return intents;
    }

    /** The media URI of the chooser's main intent, once its file is written. */
    private Uri sharedMedia(Intent chooser) throws Exception {
        Uri uri = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertNotNull(uri);
        awaitTrue("media", () -> read(uri) != null && read(uri).length > 0);
        return uri;
    }

    private static String referralCode(Intent chooser) {
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        return Uri.parse(text.substring(text.lastIndexOf('\n') + 1)).getQueryParameter("_m");
    }

    @Test
    public void shareStartsTheChooserWithTheGifAndTheLink() throws Exception {
        addShareTarget("com.example.chat", "com.example.chat.Send", "image/gif");
        addShareTarget("com.example.notes", "com.example.notes.Add", "text/plain");
        Garlador garlador = start(new GarladorConfig());
        awaitTrue("user id", () -> backend.userId(new LocalStorage(activity()).getIdentifier()) != null
                && garlador.sharingManager.referralCodeHolder.getReferralCode() != null
                && BitmapLoader.getInstance().getPreferences().contains("garlador-referral-link"));
        captureFrames(garlador, gameView(80, 60), null, Color.RED, Color.BLUE, Color.RED);

        garlador.share(activity());
        awaitTrue("share activity", () -> shadowOf(activity()).peekNextStartedActivity() != null);
        Intent shareActivityIntent = shadowOf(activity()).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), shareActivityIntent.getComponent().getClassName());

        ActivityController<ShareActivity> shareActivity = Robolectric.buildActivity(ShareActivity.class, shareActivityIntent).setup();
        Intent chooser = shadowOf(shareActivity.get()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri gif = target.getParcelableExtra(Intent.EXTRA_STREAM);
        assertNotNull(gif);
        assertEquals("image/gif", activity().getContentResolver().getType(gif));
        String userId = backend.userId(new LocalStorage(activity()).getIdentifier());
        assertTrue(target.getStringExtra(Intent.EXTRA_TEXT), target.getStringExtra(Intent.EXTRA_TEXT).contains("_m=" + userId));

        awaitTrue("gif encoded", () -> read(gif) != null && read(gif).length > 0);
        byte[] bytes = read(gif);
        assertEquals("GIF89a", new String(bytes, 0, 6, "US-ASCII"));
        assertEquals(80, BitmapFactory.decodeByteArray(bytes, 0, bytes.length).getWidth());
        assertEquals(60, BitmapFactory.decodeByteArray(bytes, 0, bytes.length).getHeight());
        ImageReader gifReader = ImageIO.getImageReadersByFormatName("gif").next();
        gifReader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(bytes)));
        assertEquals(3, gifReader.getNumImages(true));
        assertTrue(backend.await("POST", "/gifs", 1, 10000));
        assertTrue(backend.await("POST", "/shares", 1, 10000));
    }

    @Test
    public void shareToMailOffersOnlyMailAppsAndTheFallbackAssetWithoutFrames() throws Exception {
        addShareTarget("com.example.mail", "com.example.mail.Compose", "image/gif");
        addShareTarget("com.example.chat", "com.example.chat.Send", "image/gif");
        Garlador garlador = start(new GarladorConfig());
        String asset = "images/android-logo-mask.png"; // a framework asset, present under Robolectric

        garlador.shareToMail(activity(), new ShareConfig().fallbackImageAsset(asset));
        List<Intent> offered = offered(openChooser());
        assertEquals(1, offered.size());
        assertEquals("com.example.mail", offered.get(0).getComponent().getPackageName());
        try (InputStream in = activity().getAssets().open(asset)) {
            assertArrayEquals(in.readAllBytes(), read(sharedMedia(chooser)));
        }
    }

    @Test
    public void shareScreenshotSharesAPngOfTheView() throws Exception {
        addShareTarget("com.example.chat", "com.example.chat.Send", "image/gif");
        Garlador garlador = start(new GarladorConfig());
        View view = gameView(60, 40);
        view.setBackgroundColor(Color.GREEN);

        garlador.shareScreenshot(activity(), view);
        assertEquals("Share screenshot", openChooser().getStringExtra(Intent.EXTRA_TITLE));
        Uri png = sharedMedia(chooser);
        assertEquals("image/png", activity().getContentResolver().getType(png));
        byte[] bytes = read(png);
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        assertEquals(Color.GREEN, bitmap.getPixel(30, 20));

        finishShare();
        garlador.shareScreenshot(activity(), view, null, new ShareConfig().modalTitle("Look"));
        assertEquals("Look", openChooser().getStringExtra(Intent.EXTRA_TITLE));
    }

    @Test
    public void getSharesReportsTheBackendStateAndDeleteSharesRemovesShares() throws Exception {
        addShareTarget("com.example.chat", "com.example.chat.Send", "text/plain");
        Garlador garlador = start(new GarladorConfig());
        awaitTrue("user id", () -> garlador.sharingManager.referralCodeHolder.getReferralCode() != null
                && BitmapLoader.getInstance().getPreferences().contains("garlador-referral-link"));
        garlador.share(activity());
        String opened = referralCode(openChooser());
        finishShare();
        garlador.share(activity());
        String unopened = referralCode(openChooser());
        List<Share> submitted = new ArrayList<>();
        awaitTrue("shares submitted", () -> {
            submitted.clear();
            garlador.getShares(null, share -> !submitted.add(share)); // counts them, asks the backend nothing
            return submitted.size() == 2;
        });

        backend.post("other-device", "/events", "{\"data\":[{\"type\":\"session-started\","
                + "\"data\":{\"fromUrl\":\"https://example.com/?_m=" + opened + "\"}}]}");
        Map<String, ShareState> states = new HashMap<>();
        List<Thread> threads = new ArrayList<>();
        garlador.getShares(shares -> {
            shares.forEach(share -> states.put(share.getReferralCode().toString(), share.getState()));
            threads.add(Thread.currentThread());
        });
        awaitTrue("callback", () -> !threads.isEmpty());
        assertEquals(Map.of(opened, ShareState.OPENED, unopened, ShareState.SENT), states);
        assertEquals(List.of(Thread.currentThread()), threads);

        garlador.deleteShares(share -> share.getState() == ShareState.OPENED);
        List<Share> left = garlador.getShares(null, share -> true);
        assertEquals(1, left.size());
        assertEquals(unopened, left.get(0).getReferralCode().toString());
    }

    @Test
    public void aSecondShareIsRefusedUntilShareActivityHasFinished() throws Exception {
        addShareTarget("com.example.chat", "com.example.chat.Send", "text/plain");
        Garlador garlador = start(new GarladorConfig());
        garlador.share(activity());
        openChooser();

        garlador.share(activity());
        AtomicBoolean shareThreadIdle = new AtomicBoolean();
        garlador.sharingManager.postOnShareThread(() -> shareThreadIdle.set(true));
        awaitTrue("share thread", shareThreadIdle::get);
        assertNull(shadowOf(activity()).peekNextStartedActivity());

        finishShare();
        garlador.share(activity());
        openChooser();
    }

    @Test
    public void theChosenTargetIsLoggedAtTheBackend() throws Exception {
        addShareTarget("com.example.chat", "com.example.chat.Send", "text/plain");
        Garlador garlador = start(new GarladorConfig());
        garlador.share(activity());
        IntentSender selection = openChooser().getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER);

        selection.sendIntent(activity(), 0, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT,
                new ComponentName("com.example.chat", "com.example.chat.Send")), null, null);
        awaitTrue("share event", () -> backend.events().stream().anyMatch(e -> e.get("type").getAsString()
                .equals("share-target-chosen") && e.getAsJsonObject("data").get("channel").getAsString()
                .equals("com.example.chat/com.example.chat.Send")));

        // The next share's selection carries its own share id, and its link keeps escaped characters.
        finishShare();
        List<String> selectedShareIds = new ArrayList<>();
        activity().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                selectedShareIds.add(intent.getStringExtra("EXTRA_SHARE_ID"));
            }
        }, new IntentFilter("co.garlador.garlador.IntentSelectedReceiver.ACTION_SHARE_SELECTED"));
        garlador.share(activity(), new ShareConfig().url(Uri.parse("/level%201?name=a%26b")));
        Intent second = openChooser();
        String text = ((Intent) second.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("/level%201?name=a%26b&_m="));
        ((IntentSender) second.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER)).sendIntent(
                activity(), 0, new Intent(), null, null);
        awaitTrue("selection", () -> !selectedShareIds.isEmpty());
        assertTrue(referralCode(second).endsWith(selectedShareIds.get(0)));
    }

    @Test
    public void aShareWithNullDatesIsRead() {
        start(new GarladorConfig());
        Share share = BitmapLoader.getInstance().getSerializer().fromJson(
                "{\"shareId\":\"s1\",\"url\":\"/\",\"createdAt\":null,\"updatedAt\":null}", Share.class);
        assertEquals("s1", share.getReferralCode().getShareId());
    }

    @Test
    public void everyGifColorTableKeepsTheRecordedColour() throws Exception {
        Garlador garlador = start(new GarladorConfig());
        int color = Color.rgb(200, 120, 40);
        RecordingConfig config = new RecordingConfig().id("gif");
        captureFrames(garlador, gameView(40, 30), config, color, Color.BLUE);
        Recording recording = garlador.recordingManager.findRecording("gif");

        // The default, ANALYZED, last: the setting outlives the test.
        for (GifColorTable table : List.of(GifColorTable.FIXED, GifColorTable.DYNAMIC, GifColorTable.ANALYZED)) {
            garlador.setGifColorTable(table);
            byte[] gif = Files.readAllBytes(new GifEncoder().encode(activity(), recording, recording.takeFrames(5000)).toPath());
            assertEquals(table.name(), "GIF89a", new String(gif, 0, 6, "US-ASCII"));
            int decoded = BitmapFactory.decodeByteArray(gif, 0, gif.length).getPixel(20, 15);
            for (int shift : new int[] {0, 8, 16}) {
                assertEquals(table.name(), (color >> shift) & 0xff, (decoded >> shift) & 0xff, 26);
            }
        }
    }
}
