/*
 * Plays one session of the example game inside a single test and prints what each step produced.
 * It points the SDK at a local backend and adds a chat app that takes GIFs. It records two seconds
 * of play with a score change, then previews and shares the clip. Finally it checks the uploads
 * and share list the backend holds. Time moves only through play().
 */
package co.garlador.example;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import co.garlador.garlador.GifImageView;
import co.garlador.garlador.OverflowStrategy;
import co.garlador.garlador.RecordingConfig;
import co.garlador.garlador.ShareActivity;
import co.garlador.stubs.BackendStub;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the example game under Robolectric, the Android host here, against the backend stand-in:
 * it records the game, previews and shares the clip, lists the shares and prints what came back.
 * Run it with `mvn -Pexample test`.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGameRun {

    @Test
    public void play() throws Exception {
        try (BackendStub backend = BackendStub.start()) {
            // This is set before the activity is built, so the SDK started in onCreate can read
            // the backend's address from this property.
            System.setProperty("garlador.apiUrl", backend.url());
            // One app on this "device" that takes GIFs, so the share dialog has a target.
            ResolveInfo chat = new ResolveInfo();
            chat.activityInfo = new ActivityInfo();
            chat.activityInfo.packageName = "com.example.chat";
            chat.activityInfo.name = "com.example.chat.SendActivity";
            chat.nonLocalizedLabel = "Chat";
            // Robolectric's package manager now answers an ACTION_SEND query for image/gif with
            // this one activity.
            shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager())
                    .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/gif"), chat);

            GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
            // At 15 frames a second, two seconds of play would give about 30 frames. That is more
            // than the 20 allowed, so the HIGHLIGHT overflow strategy gets used.
            game.garlador.startRecording(game.gameView, new RecordingConfig()
                    .overflowStrategy(OverflowStrategy.HIGHLIGHT).maxFrames(20).frameRate(15));
            play(1000);
            game.garlador.registerScoreChange(10);
            play(1000);
            System.out.println("Recorded frames: " + game.garlador.getNumberOfFrames(null)
                    + ", score " + game.garlador.getRecordingScore(null));

            GifImageView preview = game.garlador.renderPreviewOfGif();
            System.out.println("Preview frames: " + (preview == null ? 0 : preview.getNumberOfFrames()));

            game.garlador.share(game);
            // The main looper runs in 50 ms steps until share() has started an activity, and there
            // is no upper bound on this wait.
            while (shadowOf(game).peekNextStartedActivity() == null) {
                play(50);
            }
            // getNextStartedActivity removes the intent that peekNextStartedActivity only looked
            // at, and the share screen is built from that intent.
            ShareActivity shareActivity = Robolectric.buildActivity(ShareActivity.class,
                    shadowOf(game).getNextStartedActivity()).setup().get();
            // The chooser wraps the real send intent in EXTRA_INTENT, and that inner intent holds
            // the text and the GIF's Uri.
            Intent chooser = shadowOf(shareActivity).getNextStartedActivityForResult().intent;
            Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            System.out.println("Share text: " + target.getStringExtra(Intent.EXTRA_TEXT).replace('\n', ' '));
            Uri gif = target.getParcelableExtra(Intent.EXTRA_STREAM);
            // This waits up to 20000 ms for one POST to /gifs before the GIF is read through the
            // content resolver.
            backend.await("POST", "/gifs", 1, 20000);
            try (InputStream in = game.getContentResolver().openInputStream(gif)) {
                System.out.println("GIF " + gif + ": " + in.readAllBytes().length + " bytes");
            }
            backend.await("POST", "/shares", 1, 10000);
            play(500);
            System.out.println("Backend stored: " + backend.shares());
            for (com.google.gson.JsonObject share : backend.shares()) {
                // The first eight characters of the id are dropped, and the rest is what the
                // backend's media lookups take.
                String shareId = share.get("id").getAsString().substring(8);
                byte[] media = backend.media(shareId);
                System.out.println("Backend media for " + shareId + ": " + backend.mediaType(shareId) + ", "
                        + (media == null ? 0 : media.length) + " bytes");
            }
            // The callback prints only once the main looper runs, which is why play(1500) follows.
            game.garlador.getShares(shares -> System.out.println("Shares: " + shares));
            play(1500);
        }
    }

    /** Lets the game run for the given time of the main thread's clock. */
    private static void play(long millis) throws InterruptedException {
        // A call with 1000 runs 63 rounds (t = 0, 16, … 992), which moves the looper's clock about
        // 1008 ms. The real 4 ms sleeps give other threads time to work.
        for (long t = 0; t < millis; t += 16) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            Thread.sleep(4);
        }
    }
}
