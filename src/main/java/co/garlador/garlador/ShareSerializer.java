/*
 * Converts a Share to JSON and back for Gson, using the same keys on both sides. The referral code
 * is written as id (compact user id plus share id) when it has a user id, otherwise as shareId
 * alone, and readShare accepts either form, parsing id through the ReferralCodeHolder. readShare
 * builds the Share through its constructor and then overwrites state, dates, flags and URLs only
 * for keys that are present.
 */
package co.garlador.garlador;

import android.net.Uri;

import java.lang.reflect.Type;
import java.text.ParsePosition;
import java.util.HashMap;
import java.util.Map;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

class ShareSerializer implements JsonDeserializer<Share>, JsonSerializer<Share> {
  /**
   * Fetched once from the BitmapLoader singleton when the serializer is constructed, not on each
   * read.
   */
  private final ReferralCodeHolder codeFactory = BitmapLoader.getInstance().getReferralCodeHolder();

  @Override
  public Share deserialize(final JsonElement json, final Type typeOfT,
                            final JsonDeserializationContext context) {
    return readShare(json, typeOfT, context);
  }

  public Share readShare(final JsonElement json, final Type typeOfT,
                         final JsonDeserializationContext context) {
    IsoDateFormatter isoDateFormat = IsoDateFormatter.getInstance();
    JsonObject jsonShare = json.getAsJsonObject();

    // A missing url falls back to the root path; the Share constructor strips any scheme and host
    // again.
    String uri = jsonShare.get("url") != null
            ? jsonShare.get("url").getAsJsonPrimitive().getAsString() : "/";

    Map<String, String> data = new HashMap<>();
    if (jsonShare.get("data") != null) {
      // Every data value is read with getAsString, so the data object is expected to hold
      // primitive values only.
      for (Map.Entry<String, JsonElement> dataEntry : jsonShare.get("data").getAsJsonObject().entrySet()) {
        data.put(dataEntry.getKey(), dataEntry.getValue().getAsString());
      }
    }

    ReferralCode referralCode;
    if (jsonShare.get("id") != null) {
      String id = jsonShare.get("id").getAsJsonPrimitive().getAsString();
      referralCode = codeFactory.parseCode(id);
    } else {
      JsonElement shareIdElement = jsonShare.get("shareId");
      if (shareIdElement != null) {
        // A bare shareId gives a code with no stored user id; ReferralCode may still find one in
        // shared preferences later.
        referralCode = new ReferralCode(null, shareIdElement.getAsJsonPrimitive().getAsString());
      } else {
        throw new JsonParseException("Serialized share missing one of the required properties id or shareId");
      }
    }

    // The constructor sets state SENT and both dates to now. The optional keys below overwrite
    // those values only when present; a null date keeps the constructor's.
    Share share = new Share(Uri.parse(uri), data, referralCode);

    if (jsonShare.get("state") != null) {
      share.setState(context.deserialize(jsonShare.get("state"), ShareState.class));
    }
    if (jsonShare.get("createdAt") != null && !jsonShare.get("createdAt").isJsonNull()) {
      share.setCreatedAt(isoDateFormat.parse(jsonShare.get("createdAt").getAsJsonPrimitive().getAsString(),
              new ParsePosition(0)));
    }
    if (jsonShare.get("updatedAt") != null && !jsonShare.get("updatedAt").isJsonNull()) {
      share.setUpdatedAt(isoDateFormat.parse(jsonShare.get("updatedAt").getAsJsonPrimitive().getAsString(),
              new ParsePosition(0)));
    }
    if (jsonShare.get("isSubmitted") != null) {
      share.setSubmitted(jsonShare.get("isSubmitted").getAsJsonPrimitive().getAsBoolean());
    }
    // Any gifState value, not just "fallback", marks the share as fallback on read.
    if (jsonShare.get("gifState") != null) {
      share.markFallback();
    }
    if (jsonShare.get("mediaId") != null) {
      share.setMediaId(jsonShare.get("mediaId").getAsString());
    }
    JsonElement baseUrl = jsonShare.get("baseUrl");
    if (baseUrl != null) {
      share.setBaseUrl(baseUrl.getAsString());
    }

    return share;
  }

  public JsonElement serialize(final Share share, final Type typeOfT,
                               final JsonSerializationContext context) {
    IsoDateFormatter isoDateFormat = IsoDateFormatter.getInstance();
    JsonObject jsonShare = new JsonObject();
    ReferralCode referralCode = share.getReferralCode();
    // Because hasUserId can consult shared preferences, the same share may be written under id on
    // one call and under shareId on another.
    if (referralCode.hasUserId()) {
      jsonShare.add("id", new JsonPrimitive(referralCode.toString()));
    } else {
      jsonShare.add("shareId", new JsonPrimitive(referralCode.getShareId()));
    }
    // The stored url is already relative, so this writes only path, query and fragment.
    jsonShare.add("url", new JsonPrimitive(share.getUrl().toString()));
    jsonShare.add("state", context.serialize(share.getState(), ShareState.class));
    jsonShare.add("isSubmitted", new JsonPrimitive(share.isSubmitted()));

    // Null dates are written as JSON null, which readShare skips, leaving the constructor's
    // current date in place.
    jsonShare.add("createdAt", share.getCreatedAt() != null
            ? new JsonPrimitive(isoDateFormat.format(share.getCreatedAt()))
            : JsonNull.INSTANCE);
    jsonShare.add("updatedAt", share.getUpdatedAt() != null
            ? new JsonPrimitive(isoDateFormat.format(share.getUpdatedAt()))
            : JsonNull.INSTANCE);
    if (share.isFallback()) {
      jsonShare.add("gifState", new JsonPrimitive("fallback"));
    }
    if (share.getMediaId() != null) {
      jsonShare.add("mediaId", new JsonPrimitive(share.getMediaId()));
    }

    // Data is always written, as an empty object when the map is empty.
    JsonObject data = new JsonObject();
    for (Map.Entry<String, String> entry : share.getData().entrySet()) {
      data.add(entry.getKey(), new JsonPrimitive(entry.getValue()));
    }
    jsonShare.add("data", data);
    String baseUrl = share.getBaseUrl();
    if (baseUrl != null) {
      jsonShare.add("baseUrl", new JsonPrimitive(baseUrl));
    }
    return jsonShare;
  }
}
