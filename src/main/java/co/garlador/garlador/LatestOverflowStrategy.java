/*
 * Keeps frame files as a ring in a per-recording directory. onRecordingStart resets the counter,
 * and applyFrame writes frame nextFrame and deletes the frame maxFrames behind it. toJson and
 * fromJson save and restore the directory and both counters.
 */
package co.garlador.garlador;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;

import java.io.File;

/**
 * Keeps the newest frames: once there are maxFrames, each new frame replaces the oldest.
 */
class LatestOverflowStrategy extends BaseOverflowStrategy {
    File directory;
    int nextFrame;
    int maxFrames;

    LatestOverflowStrategy(Context context) {
        super(context);
    }

    @Override
    void onRecordingStart(Recording recording) {
        directory = GarladorUtils.getOrCreateDir(context, recording.getRecordingId());
        setRecording(new FrameDirectory(directory));
        nextFrame = 0;
        maxFrames = recording.getMaxFrames();
    }

    @Override
    void applyFrame(CaptureFrame frame) {
        final FrameDirectory frames = (FrameDirectory) getRecording();
        // A failed write leaves nextFrame unchanged, so the next frame takes the same number.
        if (frames.write(frame, nextFrame)) {
            if (nextFrame >= maxFrames) {
                // Example: with maxFrames 50, writing frame 50 deletes frame 0 and leaves frames 1
                // to 50. With maxFrames 0, the frame just written is deleted at once.
                GarladorUtils.deleteFile(frames.frameFile(nextFrame - maxFrames));
            }
            nextFrame++;
        }
    }

    @Override
    int getFrameCount() {
        return Math.min(nextFrame, maxFrames);
    }

    @Override
    JsonObject toJson(JsonSerializationContext context) {
        JsonObject json = new JsonObject();
        json.addProperty("directory", directory.getPath());
        json.addProperty("nextFrame", nextFrame);
        json.addProperty("maxFrames", maxFrames);
        return json;
    }

    @Override
    void fromJson(JsonObject json) {
        // The FrameDirectory is rebuilt from the saved path, since only the path is stored.
        directory = new File(json.get("directory").getAsString());
        setRecording(new FrameDirectory(directory));
        nextFrame = json.get("nextFrame").getAsInt();
        maxFrames = json.get("maxFrames").getAsInt();
    }

    @Override
    String getName() {
        return OverflowStrategy.LATEST.toString();
    }
}
