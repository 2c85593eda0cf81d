package co.garlador.garlador;

import android.content.Context;
import android.support.annotation.NonNull;

import java.io.File;
import java.util.Collections;
import java.util.List;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;

/**
 * Base class for the strategy to use when a recording grows longer than its maximum length.
 */
abstract class BaseOverflowStrategy {
    /**
     * Volatile so a recording set on one thread is seen by readers on another without locking.
     */
    private volatile RecordingState recording;

    protected final transient Context context;


    protected BaseOverflowStrategy(Context context) {
        this.context = context;
    }

    /**
     * An unrecognised strategy is not an error: it logs a warning and falls back to LATEST.
     */
    static BaseOverflowStrategy create(Context context, OverflowStrategy overflowStrategy) {
        BaseOverflowStrategy strategy;
        switch (overflowStrategy) {
            case LATEST:
                strategy = new LatestOverflowStrategy(context);
                break;
            case TIMELAPSE:
                strategy = new TimelapseBuffer(context);
                break;
            case HIGHLIGHT:
                strategy = new HighlightOverflowStrategy(context);
                break;
            default:
                Diagnostics.warn("Invalid overflow strategy given, using latest instead");
                strategy = new LatestOverflowStrategy(context);
                break;
        }
        return strategy;
    }

    /**
     * Base version only warns and ignores the delta. Strategies that track a score must override
     * this and getRecordingScore.
     */
    void registerScoreChange(int delta) {
        Diagnostics.warn("RegisterScoreChange was called incorrectly, the current recording does not use the " +
                "highlight overflow strategy (was %s)", getName());
    }

    int getRecordingScore() {
        Diagnostics.warn("getRecordingScore called for recording not using the highlight" +
                "overflow strategy (was %s)", getName());
        // Callers get 0 rather than an exception when the strategy keeps no score.
        return 0;
    }

    boolean accepts(boolean silent) {
        return true;
    }

    abstract void applyFrame(CaptureFrame frame);

    abstract void onRecordingStart(Recording recording);

    abstract JsonObject toJson(JsonSerializationContext context);

    abstract void fromJson(JsonObject json);

    abstract String getName();

    abstract int getFrameCount();

    @NonNull
    List<File> getFrameFiles() {
        // Never returns null. Before a recording is set this is an empty immutable list.
        return recording == null ? Collections.<File>emptyList() : recording.getFrameFiles();
    }

    RecordingState getRecording() {
        return recording;
    }

    void setRecording(RecordingState recording) {
        this.recording = recording;
    }
}
