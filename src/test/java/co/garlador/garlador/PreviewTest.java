/*
 * Robolectric tests of GifImageView playing back a recording. Three coloured frames are captured,
 * a preview is made with renderPreviewOfGif, and the tests read which frame the preview's drawable
 * shows. Frames are decoded on a loader that idleLoader waits on, while the shown frame changes on
 * the main thread. The tests therefore poll with awaitTrue, or idle both the loader and the main
 * looper, before asserting.
 */
package co.garlador.garlador;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import org.junit.Test;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class PreviewTest extends SdkTestBase {

    /** The colour of the frame the preview shows, 0 while it shows none. */
    private static int shownColor(GifImageView preview) {
        BitmapDrawable drawable = (BitmapDrawable) preview.getDrawable();
        // Reads the top-left pixel, which the tests compare with the colours the frames were
        // captured in.
        return drawable == null ? 0 : drawable.getBitmap().getPixel(0, 0);
    }

    /**
     * Records a red, a green and a blue frame that the preview shows for 200 ms to 1 s each (5 fps,
     * slowed by the measured capture rate), so the loader has decoded each frame before the main
     * thread's clock reaches it.
     */
    private void recordThreeColors(Garlador garlador) throws Exception {
        captureFrames(garlador, gameView(40, 20), new RecordingConfig().frameRate(100).playbackFrameRate(5),
                Color.RED, Color.GREEN, Color.BLUE);
    }

    @Test
    public void previewPlaysTheRecordedFrames() throws Exception {
        Garlador garlador = start(new GarladorConfig());
        // Before any recording there is nothing to preview, so no view is made.
        assertNull(garlador.renderPreviewOfGif());
        recordThreeColors(garlador);
        assertEquals(3, garlador.getPreviewDataForRecording("").getNumberOfFrames());

        GifImageView preview = garlador.renderPreviewOfGif();
        assertEquals(3, preview.getNumberOfFrames());
        preview.start();
        // Each frame is shown as a new drawable; its colour is taken when it appears.
        Set<Drawable> drawables = new HashSet<>();
        Set<Integer> shown = new HashSet<>();
        // Frames pass while the test polls, so the colour is read once for each new drawable; the
        // poll ends when all three colours have been seen, in any order.
        awaitTrue("every frame shown", () -> {
            if (drawables.add(preview.getDrawable())) {
                shown.add(shownColor(preview));
            }
            return shown.containsAll(Set.of(Color.RED, Color.GREEN, Color.BLUE));
        });
        preview.destroy();
    }

    @Test
    public void withoutRepeatPlaybackEndsOnTheLastFrame() throws Exception {
        Garlador garlador = start(new GarladorConfig());
        recordThreeColors(garlador);
        GifImageView preview = garlador.renderPreviewOfGif();
        // Repeat is turned off before start, so playback stops at the last frame instead of
        // wrapping to the first.
        preview.setRepeat(false);
        // Waits until the first frame is decoded, so start runs with a frame already shown.
        awaitTrue("first frame", () -> preview.getDrawable() != null);

        preview.start();
        awaitTrue("playback ended", () -> !preview.isRunning());
        // Frames were captured red, green, blue in that order, so the last one shown is blue.
        assertEquals(Color.BLUE, shownColor(preview));
        preview.destroy();
    }

    @Test
    public void focusRegainedWithinAFrameKeepsOneFrameChain() throws Exception {
        Garlador garlador = start(new GarladorConfig());
        recordThreeColors(garlador);
        GifImageView preview = garlador.renderPreviewOfGif();
        awaitTrue("first frame", () -> preview.getDrawable() != null);
        idleLoader(preview); // red shown, green loaded

        preview.start();
        // Losing and regaining focus while playing must not leave a second frame chain running
        // beside the first.
        preview.onWindowFocusChanged(false);
        preview.onWindowFocusChanged(true);
        ShadowLooper.idleMainLooper(); // the frame tasks due now; the next ones are a frame away
        idleLoader(preview);
        // One chain loads one frame ahead: blue. Two would have wrapped round to red.
        assertEquals(Color.BLUE, centerColor(new File(preview.previewData.currentFrame().path)));
        preview.destroy();
    }

    private static void idleLoader(GifImageView preview) throws InterruptedException {
        CountDownLatch idle = new CountDownLatch(1);
        // Counts down once the loader reaches it; the test relies on tasks running in order, so
        // everything posted before it has run.
        preview.postToLoader(idle::countDown);
        assertTrue(idle.await(5, TimeUnit.SECONDS));
    }
}
