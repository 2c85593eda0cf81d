package co.garlador.garlador;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SharingTest extends SdkTestBase {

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
        assertTrue(backend.await("POST", "/gifs", 1, 10000));
        assertTrue(backend.await("POST", "/shares", 1, 10000));
    }
}
