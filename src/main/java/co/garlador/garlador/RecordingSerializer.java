/*
 * Converts a Recording to a flat JSON object and back for Gson. serialize copies the recording's
 * config values, size, frame rates, dates and overlay into named keys. readRecording rebuilds a
 * RecordingConfig from those keys, creates the Recording from it, then sets the runtime values
 * that are not part of the config. Dates travel as ISO 8601 strings with milliseconds, and
 * parseDate turns a missing or unparseable date into null rather than failing the whole read.
 */
package co.garlador.garlador;

import android.graphics.Rect;
import android.support.annotation.Nullable;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Date;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.internal.bind.util.ISO8601Utils;

/**
 * Serializer and deserializer for {@link Recording} objects.
 */
class RecordingSerializer implements JsonDeserializer<Recording>,
    JsonSerializer<Recording> {
  @Override
  public Recording deserialize(final JsonElement json, final Type typeOfT,
                            final JsonDeserializationContext context) {
    return readRecording(json, typeOfT, context);
  }

  public Recording readRecording(final JsonElement json, final Type typeOfT,
                                 final JsonDeserializationContext context) {
    // Throws if the element is not a JSON object; the keys read with get(...).getAsX() below have
    // no presence check, so they must all be present.
    JsonObject obj = json.getAsJsonObject();
    RecordingConfig config = new RecordingConfig();
    BaseOverflowStrategy strategy = context.deserialize(obj.get("overflowStrategy"), BaseOverflowStrategy.class);
    Rect rect = context.deserialize(obj.get("cropRect"), Rect.class);

    config.setBaseOverflowStrategy(strategy)
            .id(obj.get("identifier").getAsString())
            .setCropRect(rect)
            .frameRate(obj.get("targetFrameRate").getAsInt())
            .lastFrameDelay(obj.get("lastFrameDelay").getAsInt())
            .maxFrames(obj.get("maxFrames").getAsInt())
            .playbackFrameRate(obj.get("targetPlaybackFrameRate").getAsInt())
            .peakLocation(obj.get("peakLocation").getAsDouble());

    // At most one overlay source is applied, checked in this order: an asset URL, then a drawable
    // resource id, then a serialized FrameOverlay. serialize only writes lastFrameOverlay, so a
    // round trip of this class's own output takes the third branch.
    if (obj.has("lastFrameOverlayUrl")) {
      config.lastFrameOverlayAsset(obj.get("lastFrameOverlayUrl").getAsString());
    } else if (obj.has("lastFrameOverlayImage")) {
      int resId = obj.get("lastFrameOverlayImage").getAsInt();
      // A resource id of 0 is skipped, leaving the config without an overlay.
      if (resId != 0) {
        config.lastFrameOverlay(resId);
      }
    } else if (obj.has("lastFrameOverlay")) {
      FrameOverlay overlay = context.deserialize(obj.get("lastFrameOverlay"), FrameOverlay.class);
      config.setFrameOverlay(overlay);
    }

    // The values below are set on the Recording after construction rather than through the config.
    Recording recording = new Recording(config, false);

    recording.setCurrentFrameRate(obj.get("frameRate").getAsInt());
    if (obj.has("mediaId")) {
      recording.setShareId(obj.get("mediaId").getAsString());
    }
    recording.setSize(obj.get("width").getAsInt(), obj.get("height").getAsInt());
    recording.setDateCreated(parseDate(obj, "dateCreated"));
    recording.setDateFinished(parseDate(obj, "dateFinished"));

    return recording;
  }

  public JsonElement serialize(final Recording recording, final Type type,
                               final JsonSerializationContext context) {

    JsonObject object = new JsonObject();
    object.add("overflowStrategy", context.serialize(recording.overflowStrategy(),
            BaseOverflowStrategy.class));
    object.add("cropRect", context.serialize(recording.cropRect()));
    object.addProperty("identifier", recording.getRecordingId());
    object.addProperty("targetFrameRate", recording.frameRate());
    object.addProperty("lastFrameDelay", recording.config.getLastFrameDelay());
    object.addProperty("targetPlaybackFrameRate", recording.getPlaybackFrameRate());
    object.addProperty("maxFrames", recording.getMaxFrames());
    object.addProperty("width", recording.getWidth());
    object.addProperty("height", recording.getHeight());
    // Both dates are omitted when null; parseDate then returns null for the missing key, so a null
    // date survives a round trip.
    Date dateFinished = recording.getDateFinished();
    if (dateFinished != null) {
      object.addProperty("dateFinished", ISO8601Utils.format(dateFinished, true));
    }
    Date dateCreated = recording.getDateCreated();
    if (dateCreated != null) {
      object.addProperty("dateCreated", ISO8601Utils.format(dateCreated, true));
    }
    object.addProperty("peakLocation", recording.peakLocation());
    FrameOverlay lastFrameOverlay = recording.lastFrameOverlay();
    if (lastFrameOverlay != null) {
      object.add("lastFrameOverlay", context.serialize(lastFrameOverlay));
    }
    object.addProperty("frameRate", recording.getCurrentFrameRate());
    object.addProperty("mediaId", recording.getShareId());

    return object;
  }

  @Nullable
  private Date parseDate(final JsonObject object, final String key) {
    Date date = null;
    JsonElement jsonDate = object.get(key);
    if (jsonDate != null) {
      String jsonString = jsonDate.getAsString();
      if (jsonString != null) {
        try {
          date = ISO8601Utils.parse(jsonString, new ParsePosition(0));
        } catch (ParseException e) {
          Diagnostics.logDebug("Failed to parse recording date: ");
        }
      }
    }
    return date;
  }
}
