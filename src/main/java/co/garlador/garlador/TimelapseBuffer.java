/*
 * Limits a recording's frames on disk by storing only every rate-th frame number and doubling the
 * rate whenever the stored count passes four thirds of maxFrames. A trim then deletes the frames
 * that fall between the new stride's slots. Either onRecordingStart() or fromJson() must run first
 * to set up the directory and counters. After that, each incoming frame goes through accepts(),
 * and only frames it accepts are passed to applyFrame(). The fields are transient and are saved
 * and restored by toJson() and fromJson() instead.
 */
package co.garlador.garlador;

import android.content.Context;

import java.io.File;
import java.util.Locale;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;

/**
 * TimelapseBuffer cutoff strategy class.
 */
class TimelapseBuffer extends BaseOverflowStrategy {

    /**
     * Number of the latest frame seen. It starts at -1, so the first frame is number 0.
     */
    transient int frameNumber;

    transient int maxFrames;

    // Transient marks this as non-serialized field
    transient int rate;

    /**
     * Countdown decremented by each accepts() call. A frame is stored once it reaches zero or
     * below.
     */
    transient int framesBeforeNextStorage;

    transient int framesOnDisk;

    transient File bufferDirectory;

    transient File garladorDirectory;

    protected TimelapseBuffer(Context context) {
        super(context);
        garladorDirectory = GarladorUtils.garladorDir(context);
    }

    @Override
    public void onRecordingStart(Recording recording) {
        bufferDirectory = GarladorUtils.getDir(context, recording.getRecordingId());
        setRecording(new FrameDirectory(bufferDirectory));
        // Set to 1 so that the very first accepts() call returns true.
        framesBeforeNextStorage = 1;
        rate = 1;
        frameNumber = -1;
        maxFrames = recording.getMaxFrames();
    }

    @Override
    public String getName() {
        return OverflowStrategy.TIMELAPSE.toString();
    }

    @Override
    public JsonObject toJson(JsonSerializationContext context) {
        JsonObject jsonObject = new JsonObject();
        // Directories are stored as path strings, and fromJson() rebuilds File objects and the
        // FrameDirectory from them.
        jsonObject.addProperty("bufferDirectory", bufferDirectory.getPath());
        jsonObject.addProperty("garladorDirectory", garladorDirectory.getPath());
        jsonObject.addProperty("frameNumber", frameNumber);
        jsonObject.addProperty("maxFrames", maxFrames);
        jsonObject.addProperty("rate", rate);
        jsonObject.addProperty("framesOnDisk", framesOnDisk);
        jsonObject.addProperty("framesBeforeNextStorage", framesBeforeNextStorage);
        return jsonObject;
    }

    @Override
    public String toString() {
        return String.format(Locale.ENGLISH, "TimelapseBuffer(frameNumber=%d, rate=%d, , framesBeforeStorage=%d, framesOnDisk=%d)",
                frameNumber, rate, framesBeforeNextStorage, framesOnDisk);
    }

    @Override
    public void fromJson(JsonObject object) {
        // Every key written by toJson() must be present, or reading it fails.
        garladorDirectory = new File(object.get("garladorDirectory").getAsString());
        rate = object.get("rate").getAsInt();
        framesBeforeNextStorage = object.get("framesBeforeNextStorage").getAsInt();
        frameNumber = object.get("frameNumber").getAsInt();
        framesOnDisk = object.get("framesOnDisk").getAsInt();
        bufferDirectory = new File(object.get("bufferDirectory").getAsString());
        setRecording(FrameDirectory.create(bufferDirectory));
        maxFrames = object.get("maxFrames").getAsInt();
    }

    @Override
    public boolean accepts(boolean forced) {
        framesBeforeNextStorage--;
        if (forced) {
            framesBeforeNextStorage = 0;
            // For example, with rate 4, frame 5 jumps to 8. A frame already on a multiple, such as
            // 8, jumps a full step to 12.
            frameNumber += rate - (frameNumber % rate); // Forces adding a frame at the next multiple of 'rate'. The timelapse will be contiguous.
        } else {
            frameNumber++;
        }

        // We can only add frames if we are forced to, or there is a frame storage slot available.
        return framesBeforeNextStorage <= 0;
    }
    
    @Override
    public void applyFrame(CaptureFrame frame) {
        getRecording().write(frame, frameNumber);

        framesOnDisk++;

        // Integer arithmetic: maxFrames 9 gives 12, and 100 gives 133.
        int max = maxFrames * 4 / 3; // We keep more frames around than we need.
        if (framesOnDisk > max) {
            // Hard cap on rate.
            final int MAX_RATE = (int) Math.pow(2, 20);
            // Double the rate.
            rate = Math.min(rate * 2, MAX_RATE);
            trimFrames();
        }

        // For example, with maxFrames 9, frames 0 to 12 are stored, giving 13 on disk. The rate
        // becomes 2, the trim leaves 7, and this is set to 2, so frame 13 is skipped and frame 14
        // is stored.
        framesBeforeNextStorage = rate - (frameNumber % rate); // Stores one frame every 'rate' frames.
    }

    @Override
    public int getFrameCount() {
        return framesOnDisk;
    }

    private void trimFrames() {
        // Delete every second frame in the directory.
        FrameDirectory dir = (FrameDirectory) getRecording();
        // With the new rate r, this deletes frames r/2, r/2 + r and so on up to frameNumber, which
        // are the old slots that are off the new grid. For example, after the doubling to 2 at
        // frame 12, frames 1, 3, ..., 11 are deleted, 6 in all.
        int deleted = dir.deleteFrames(frameNumber, rate);
        framesOnDisk -= deleted;
    }
}
