package co.garlador.garlador;

import android.graphics.Color;
import android.view.View;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class RecordingTest extends SdkTestBase {

    private static List<Integer> frameNumbers(Garlador garlador, String id) {
        List<Integer> numbers = new ArrayList<>();
        for (File file : garlador.recordingManager.findRecording(id).takeFrames(2000)) {
            numbers.add(Integer.parseInt(file.getName()));
        }
        return numbers;
    }

    @Test
    public void startRecordingKeepsFramesOfTheViewOnDisk() throws Exception {
        Garlador garlador = start(new GarladorConfig());
        View view = gameView(200, 100);
        view.setBackgroundColor(Color.RED);
        garlador.startRecording(view, new RecordingConfig().id("run").frameRate(20));
        awaitTrue("frames", () -> garlador.getNumberOfFrames("run") >= 5);
        garlador.pauseRecording();

        List<File> frames = garlador.recordingManager.findRecording("run").takeFrames(2000);
        assertTrue(frames.size() >= 5);
        assertEquals(Color.RED, centerColor(frames.get(frames.size() - 1)));
        assertTrue(garlador.getFrameRate("run") > 0);
    }

    @Test
    public void latestKeepsTheNewestFrames() throws Exception {
        Garlador garlador = start(new GarladorConfig());
        RecordingConfig config = new RecordingConfig().id("latest").maxFrames(5);
        captureFrames(garlador, gameView(200, 100), config, Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW,
                Color.CYAN, Color.MAGENTA, Color.BLACK, Color.WHITE);

        List<File> frames = garlador.recordingManager.findRecording("latest").takeFrames(2000);
        assertEquals(List.of(3, 4, 5, 6, 7), frameNumbers(garlador, "latest"));
        assertEquals(Color.YELLOW, centerColor(frames.get(0)));
        assertEquals(Color.WHITE, centerColor(frames.get(4)));
    }
}
