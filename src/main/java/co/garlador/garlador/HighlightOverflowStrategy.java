/*
 * Extends the newest-frames strategy with a score window, all under the instance lock.
 * registerScoreChange keeps a running score and marks the newest written frame whenever that score
 * beats its best. applyFrame deletes the files that are neither in the window nor able to lead up
 * to a later peak. getFrameFiles returns only the window. toJson and fromJson save and restore the
 * score state next to the base fields.
 */
package co.garlador.garlador;

import android.content.Context;
import android.support.annotation.NonNull;

import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the maxFrames frames around the frame where the score was best, that frame sitting at
 * peakLocation of the clip. Until a better score can no longer come, it also keeps the newest
 * frames that would lead up to one. Without any score it keeps the newest frames.
 */
class HighlightOverflowStrategy extends LatestOverflowStrategy {
    private double peakLocation;
    private int score;
    private int bestScore;
    private int bestFrame = -1;

    HighlightOverflowStrategy(Context context) {
        super(context);
    }

    @Override
    void onRecordingStart(Recording recording) {
        super.onRecordingStart(recording);
        peakLocation = recording.peakLocation();
    }

    @Override
    synchronized void registerScoreChange(int delta) {
        score += delta;
        // Strictly greater, starting from 0: ties keep the earlier peak, and a score that never
        // rises above 0 leaves bestFrame at -1, so the newest frames are kept.
        if (score > bestScore) {
            bestScore = score;
            // The newest written frame is nextFrame - 1; before any frame is written this is
            // clamped to 0.
            bestFrame = Math.max(nextFrame - 1, 0);
        }
    }

    @Override
    synchronized int getRecordingScore() {
        return score;
    }

    @Override
    synchronized void applyFrame(CaptureFrame frame) {
        final FrameDirectory frames = (FrameDirectory) getRecording();
        if (!frames.write(frame, nextFrame)) {
            return;
        }
        nextFrame++;
        // Frames leading up to a new best score are kept too.
        final int candidatesFrom = nextFrame - 1 - framesBeforePeak();
        for (File file : frames.listFrames()) {
            // Every file in the directory must be named by its frame number alone, or parseInt
            // throws.
            final int number = Integer.parseInt(file.getName());
            if (!inWindow(number) && number < candidatesFrom) {
                GarladorUtils.deleteFile(file);
            }
        }
    }

    @NonNull
    @Override
    synchronized List<File> getFrameFiles() {
        final List<File> selected = new ArrayList<>();
        for (File file : super.getFrameFiles()) {
            if (inWindow(Integer.parseInt(file.getName()))) {
                selected.add(file);
            }
        }
        return selected;
    }

    @Override
    int getFrameCount() {
        return getFrameFiles().size();
    }

    private int framesBeforePeak() {
        return (int) Math.round(peakLocation * (maxFrames - 1));
    }

    /**
     * The clip: maxFrames frames with the best frame at peakLocation, or the newest frames.
     */
    private boolean inWindow(int frameNumber) {
        // Example: bestFrame 100 with 39 frames before the peak gives frames 61 to 110. bestFrame
        // 10 clamps to frames 0 to 49, which moves the peak earlier in the clip. With no best
        // frame, nextFrame 120 and maxFrames 50 give frames 70 to 119.
        final int first = bestFrame < 0
                ? nextFrame - maxFrames
                : Math.max(0, bestFrame - framesBeforePeak());
        return frameNumber >= first && frameNumber < first + maxFrames;
    }

    @Override
    synchronized JsonObject toJson(JsonSerializationContext context) {
        JsonObject json = super.toJson(context);
        json.addProperty("peakLocation", peakLocation);
        json.addProperty("score", score);
        json.addProperty("bestScore", bestScore);
        json.addProperty("bestFrame", bestFrame);
        return json;
    }

    @Override
    synchronized void fromJson(JsonObject json) {
        super.fromJson(json);
        peakLocation = json.get("peakLocation").getAsDouble();
        score = json.get("score").getAsInt();
        bestScore = json.get("bestScore").getAsInt();
        bestFrame = json.get("bestFrame").getAsInt();
    }

    @Override
    String getName() {
        return OverflowStrategy.HIGHLIGHT.toString();
    }
}
