/*
 * Robolectric tests of recording frames to disk through Garlador and its recordingManager. They
 * cover capture from a view or from a GL render thread, and the latest, timelapse and highlight
 * ways of dropping frames when a recording is full. They also cover restoring a paused recording
 * from its saved state and deleting recordings. Frames are files named by their capture number, so
 * frameNumbers reads back which captures a recording kept, and centerColor or decoded bitmaps show
 * what those frames hold. Captures finish in the background, so tests wait with awaitTrue or
 * waitForCaptures before reading files or building a second RecordingManager.
 */
package co.garlador.garlador;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class RecordingTest extends SdkTestBase {

    /**
     * Looks the recording up by id and lists the numbers its frame files are named with.
     */
    private static List<Integer> frameNumbers(Garlador garlador, String id) {
        return frameNumbers(garlador.recordingManager.findRecording(id));
    }

    private static List<Integer> frameNumbers(Recording recording) {
        List<Integer> numbers = new ArrayList<>();
        for (File file : recording.takeFrames(2000)) {
            // Frame file names are plain integers; any other name would throw
            // NumberFormatException here.
            numbers.add(Integer.parseInt(file.getName()));
        }
        return numbers;
    }

    @Test
    public void startRecordingKeepsFramesOfTheViewOnDisk() throws Exception {
        Garlador garlador = start(new GarladorConfig());
        View view = gameView(200, 100);
        view.setBackgroundColor(Color.RED);
        // An async capture before anything made the shared capturer takes the default one.
        garlador.recordingManager.captureAsync(view, new RecordingConfig().id("async"), false);
        awaitTrue("async frame", () -> garlador.getNumberOfFrames("async") == 1);
        assertEquals(0, new RecordingConfig().getLastFrameOverlay()); // none configured

        // At 20 frames a second, five frames take about a quarter of a second.
        garlador.startRecording(view, new RecordingConfig().id("run").frameRate(20));
        awaitTrue("frames", () -> garlador.getNumberOfFrames("run") >= 5);
        garlador.pauseRecording();

        List<File> frames = garlador.recordingManager.findRecording("run").takeFrames(2000);
        assertTrue(frames.size() >= 5);
        // The newest frame holds the view's red background.
        assertEquals(Color.RED, centerColor(frames.get(frames.size() - 1)));
        // The measured capture rate is positive once frames have been taken.
        assertTrue(garlador.getFrameRate("run") > 0);
    }

    @Test
    public void latestKeepsTheNewestFrames() throws Exception {
        Garlador garlador = start(new GarladorConfig());
        RecordingConfig config = new RecordingConfig().id("latest").maxFrames(5);
        // Eight captures, numbered 0 to 7, go into a recording of at most five frames.
        captureFrames(garlador, gameView(200, 100), config, Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW,
                Color.CYAN, Color.MAGENTA, Color.BLACK, Color.WHITE);

        List<File> frames = garlador.recordingManager.findRecording("latest").takeFrames(2000);
        // Latest drops from the front: the five newest, 3 to 7, stay, so the first kept file is
        // the yellow fourth capture and the last is the white eighth.
        assertEquals(List.of(3, 4, 5, 6, 7), frameNumbers(garlador, "latest"));
        assertEquals(Color.YELLOW, centerColor(frames.get(0)));
        assertEquals(Color.WHITE, centerColor(frames.get(4)));
    }

    @Test
    public void timelapseKeepsFramesSpreadOverTheWholeRun() throws Exception {
        Garlador garlador = start(new GarladorConfig());
        RecordingConfig config = new RecordingConfig().id("timelapse").maxFrames(6)
                .overflowStrategy(OverflowStrategy.TIMELAPSE);
        View view = gameView(40, 20);
        // Sixteen captures of colour 0, numbered 0 to 15; at capture 8 the nine frames 0 to 8 are
        // thinned to 0, 2, 4, 6, 8, and from then on only even captures are added, giving eight
        // frames up to 14 while 15 is skipped.
        captureFrames(garlador, view, config, new int[16]);
        assertEquals(List.of(0, 2, 4, 6, 8, 10, 12, 14), frameNumbers(garlador, "timelapse"));

        // More than 6 * 4 / 3 = 8 frames: every second one goes, and from now on every fourth is kept.
        captureFrames(garlador, view, config, 0);
        // Capture 16 makes nine frames, so every second kept one goes, leaving 0, 4, 8, 12, and
        // 16, a multiple of four, stays.
        assertEquals(List.of(0, 4, 8, 12, 16), frameNumbers(garlador, "timelapse"));
        assertEquals(5, garlador.getNumberOfFrames("timelapse"));
    }

    @Test
    public void highlightKeepsTheFramesAroundTheBestScore() throws Exception {
        Garlador garlador = start(new GarladorConfig());
        View view = gameView(40, 20);
        RecordingConfig config = new RecordingConfig().id("highlight").maxFrames(5).peakLocation(0.5)
                .overflowStrategy(OverflowStrategy.HIGHLIGHT);
        // Without a view the loop adds no frames; captureFrame adds them one by one.
        garlador.startRecording(null, config);
        // Captures 0 to 4 are red and 5 is green; the score change of 3 after it marks capture 5
        // as the best so far.
        captureFrames(garlador, view, config, Color.RED, Color.RED, Color.RED, Color.RED, Color.RED, Color.GREEN);
        garlador.registerScoreChange(3);
        captureFrames(garlador, view, config, Color.RED, Color.RED, Color.RED);
        // The drop to a score of 2 after capture 8 does not beat the best.
        garlador.registerScoreChange(-1);
        captureFrames(garlador, view, config, Color.RED, Color.RED);
        garlador.pauseRecording();
        // Made after the pause, this change does not reach the recording, whose score stays at 3 -
        // 1 = 2.
        garlador.registerScoreChange(10);

        // The best frame (5) sits at round(0.5 * (5 - 1)) = 2 of the clip.
        assertEquals(List.of(3, 4, 5, 6, 7), frameNumbers(garlador, "highlight"));
        // Index 2 of the clip is capture 5, the green one.
        assertEquals(Color.GREEN, centerColor(garlador.recordingManager.findRecording("highlight").takeFrames(2000).get(2)));
        assertEquals(2, garlador.getRecordingScore("highlight"));
    }

    @Test
    public void pausedRecordingIsRestoredByIdAndDeleteRemovesIt() throws Exception {
        Garlador garlador = start(new GarladorConfig());
        View view = gameView(40, 20);
        RecordingConfig config = new RecordingConfig().id("a").maxFrames(5);
        captureFrames(garlador, view, config, Color.RED, Color.GREEN);
        garlador.pauseRecording();
        // Waits for pending writes so the saved state on disk is complete before a second manager
        // reads it.
        garlador.recordingManager.findRecording("a").waitForCaptures(5000);

        // As after a restart: nothing in memory, the recording comes from its saved state.
        Recording restored = new RecordingManager(activity()).findRecording("a");
        assertEquals(List.of(0, 1), frameNumbers(restored));
        // The saved state also keeps the view's size, 40 by 20.
        assertEquals(List.of(40, 20), List.of(restored.getWidth(), restored.getHeight()));
        assertEquals(Color.GREEN, centerColor(restored.takeFrames(2000).get(1)));

        // Switching to another recording and back goes on where "a" stopped.
        captureFrames(garlador, view, new RecordingConfig().id("b"), Color.BLUE);
        // Back on recording a, numbering goes on from 2 instead of restarting at 0.
        captureFrames(garlador, view, config, Color.YELLOW);
        assertEquals(List.of(0, 1, 2), frameNumbers(garlador, "a"));
        assertEquals(1, garlador.getNumberOfFrames("b"));

        garlador.deleteRecording("a");
        File directory = GarladorUtils.getDir(activity(), "a");
        // The directory is removed in the background, hence the wait.
        awaitTrue("recording deleted", () -> !directory.exists());
        assertEquals(0, garlador.getNumberOfFrames("a"));
        assertEquals(1, garlador.getNumberOfFrames("b"));
    }

    @Test
    public void stoppedRecordingsGoAtTheNextStartUnlessKept() throws Exception {
        Garlador garlador = start(new GarladorConfig());
        View view = gameView(40, 20);
        captureFrames(garlador, view, new RecordingConfig().id("done"), Color.RED, Color.GREEN);
        garlador.stopRecording();
        // Stopping marks the recording as completed; waitForCaptures lets its frames land before
        // the next start.
        garlador.recordingManager.findRecording("done").waitForCaptures(5000);

        garlador.setKeepCompletedRecordings(true);
        // With keeping on, starting another recording leaves the completed one with its two
        // frames.
        garlador.startRecording(view, new RecordingConfig().id("next").frameRate(1));
        assertEquals(2, garlador.getNumberOfFrames("done"));

        garlador.setKeepCompletedRecordings(false);
        // With keeping off, this start removes the completed recording's directory; next was only
        // switched away from, never stopped, and keeps its state file.
        garlador.startRecording(view, new RecordingConfig().id("last").frameRate(1));
        garlador.pauseRecording();
        garlador.recordingManager.findRecording("last").waitForCaptures(5000);
        assertFalse(GarladorUtils.getDir(activity(), "done").exists());
        assertTrue(GarladorUtils.recordingStateFileFor(activity(), "next").exists());
    }

    @Test
    public void openGlCaptureRecordsTheRenderedFramebufferOnlyWhileRecording() throws Exception {
        Garlador garlador = start(new GarladorConfig());
        // Frames now come from the render thread's notifications instead of a view, so
        // startRecording gets null.
        garlador.setCaptureMethod(Garlador.CaptureMethod.OPENGLES2);
        AtomicBoolean rendering = new AtomicBoolean(true);
        Thread renderThread = startRenderThread(rendering);
        try {
            garlador.startRecording(null, new RecordingConfig().id("gl"));
            awaitTrue("GL frames", () -> garlador.getNumberOfFrames("gl") >= 2);
            garlador.pauseRecording();
            // Unscaled GL frames are 64 by 48 pixels.
            assertFrames(garlador, "gl", 64, 48);

            // Paused, the rendered frames are no longer read; the next recording reads them again.
            Thread.sleep(100);
            // While paused the render thread keeps notifying, yet no frame is waiting to be read.
            assertNull(JNI.readFrame(null));
            garlador.startRecording(null, new RecordingConfig().id("gl-next"));
            awaitTrue("GL frames again", () -> garlador.getNumberOfFrames("gl-next") >= 2);
        } finally {
            // Stops the render loop and joins the thread even when an assertion fails, so it does
            // not outlive the test.
            rendering.set(false);
            renderThread.join();
        }
    }

    @Test
    public void openGlCaptureIsScaledDownByTheScaleFactor() throws Exception {
        Garlador garlador = start(new GarladorConfig());
        // A scale factor of 2.0 halves each side, so 64 by 48 becomes 32 by 24.
        garlador.setCaptureMethod(Garlador.CaptureMethod.OPENGLES2, 2.0);
        AtomicBoolean rendering = new AtomicBoolean(true);
        Thread renderThread = startRenderThread(rendering);
        try {
            garlador.startRecording(null, new RecordingConfig().id("gl"));
            awaitTrue("GL frames", () -> garlador.getNumberOfFrames("gl") >= 2);
        } finally {
            rendering.set(false);
            renderThread.join();
        }
        garlador.pauseRecording();
        assertFrames(garlador, "gl", 32, 24);
    }

    /** A game's render thread: it draws a frame every 2 ms and tells the SDK after each. */
    private static Thread startRenderThread(AtomicBoolean rendering) {
        Thread renderThread = new Thread(() -> {
            // Called on the render thread itself, before its first notification.
            Garlador.initRenderThread();
            while (rendering.get()) {
                Garlador.notifyRenderComplete();
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    // An interrupt ends the loop just as clearing the flag does.
                    return;
                }
            }
        });
        renderThread.start();
        return renderThread;
    }

    /** The recording's frames are PNGs of the given size in the GL stand-in's colour. */
    private static void assertFrames(Garlador garlador, String id, int width, int height) {
        for (File frame : garlador.recordingManager.findRecording(id).takeFrames(2000)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            Bitmap bitmap = BitmapFactory.decodeFile(frame.getPath(), options);
            // The decode fills outMimeType, which shows the frames are saved as PNG.
            assertEquals("image/png", options.outMimeType);
            assertEquals(width, bitmap.getWidth());
            assertEquals(height, bitmap.getHeight());
            // Both opposite corners must have the one colour, not just the first pixel.
            assertEquals(0xFF3399CC, bitmap.getPixel(0, 0));
            assertEquals(0xFF3399CC, bitmap.getPixel(width - 1, height - 1));
        }
    }
}
