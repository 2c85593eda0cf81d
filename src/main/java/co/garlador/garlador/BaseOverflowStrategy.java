/*
 * Picks and persists the policy a recording follows once it grows past its maximum length. create
 * maps an OverflowStrategy value to one of three concrete subclasses, and falls back to the
 * latest-frames one for anything else. Subclasses supply frame handling, a name and their own JSON
 * body, while the base class keeps the current RecordingState and answers frame-file requests from
 * it. Serializer wraps each strategy as a name plus data object and rebuilds it by name, then
 * calls fromJson on the fresh instance.
 */
package co.garlador.garlador;

import android.content.Context;
import android.support.annotation.NonNull;

import java.io.File;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

/**
 * Base class for the strategy to use when a recording grows longer than its maximum length.
 */
abstract class BaseOverflowStrategy {
    /**
     * Volatile so a recording set on one thread is seen by readers on another; it stays null until
     * setRecording is called.
     */
    private volatile RecordingState recording;

    /**
     * Transient, so Java serialization and Gson's default field handling skip it; the Serializer
     * passes its own context into each instance it rebuilds.
     */
    protected final transient Context context;


    protected BaseOverflowStrategy(Context context) {
        this.context = context;
    }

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
     * Default for strategies that keep no score: the delta is dropped and only a warning is
     * logged.
     */
    void registerScoreChange(int delta) {
        Diagnostics.warn("RegisterScoreChange was called incorrectly, the current recording does not use the " +
                "highlight overflow strategy (was %s)", getName());
    }

    /**
     * Same default: it warns and reports a score of 0.
     */
    int getRecordingScore() {
        Diagnostics.warn("getRecordingScore called for recording not using the highlight" +
                "overflow strategy (was %s)", getName());
        return 0;
    }

    /**
     * The base rule accepts every frame, whether or not it is forced.
     */
    boolean accepts(boolean forced) {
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
        // Returns an empty list, never null, while no recording is attached.
        return recording == null ? Collections.<File>emptyList() : recording.getFrameFiles();
    }

    RecordingState getRecording() {
        return recording;
    }

    void setRecording(RecordingState recording) {
        this.recording = recording;
    }

    static class Serializer implements JsonDeserializer<BaseOverflowStrategy>, JsonSerializer<BaseOverflowStrategy> {
        private final Context context;

        public Serializer(Context context) {
            this.context = context;
        }

        @Override
        public BaseOverflowStrategy deserialize(JsonElement json, Type type, JsonDeserializationContext deserializationContext) {
            return deserializeStrategy(json, type, deserializationContext);
        }

        public JsonElement serialize(BaseOverflowStrategy strategy, Type type, JsonSerializationContext serializationContext) {
            JsonObject result = new JsonObject();
            result.addProperty("name", strategy.getName());
            result.add("data", strategy.toJson(serializationContext));
            return result;
        }

        public BaseOverflowStrategy deserializeStrategy(JsonElement json, Type type, JsonDeserializationContext deserializationContext) {
            JsonObject object = json.getAsJsonObject();
            // The name must equal an OverflowStrategy's toString() for the round trip to work,
            // since serialize writes getName(); any name other than LATEST or HIGHLIGHT, TIMELAPSE
            // included, yields a TimelapseBuffer.
            String name = object.get("name").getAsString();
            JsonObject data = object.getAsJsonObject("data");
            BaseOverflowStrategy strategy;
            if (name.equals(OverflowStrategy.LATEST.toString())) {
                strategy = new LatestOverflowStrategy(this.context);
            } else if (name.equals(OverflowStrategy.HIGHLIGHT.toString())) {
                strategy = new HighlightOverflowStrategy(this.context);
            } else {
                strategy = new TimelapseBuffer(this.context);
            }
            strategy.fromJson(data);
            return strategy;
        }
    }
}
