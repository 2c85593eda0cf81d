package co.garlador.garlador;

import java.lang.reflect.Type;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

class FrameOverlay$Serializer implements JsonDeserializer, JsonSerializer<FrameOverlay> {
    @Override
    public Object deserialize(JsonElement json, Type type, JsonDeserializationContext deserializationContext) {
        return deserializeOverlay(json, type, deserializationContext);
    }

    /**
     * "filePath" takes precedence over "drawableResource". If neither key is present the result is
     * null.
     */
    public FrameOverlay deserializeOverlay(JsonElement json, Type type, JsonDeserializationContext deserializationContext) {
        JsonObject object = json.getAsJsonObject();
        JsonElement filePath = object.get("filePath");
        FrameOverlay overlay;
        if (filePath != null) {
            overlay = FrameOverlay.forAsset(filePath.getAsString());
        } else {
            JsonElement drawableResource = object.get("drawableResource");
            overlay = drawableResource != null ? FrameOverlay.forDrawable(drawableResource.getAsInt()) : null;
        }
        return overlay;
    }

    public JsonElement serialize(FrameOverlay overlay, Type type, JsonSerializationContext serializationContext) {
        JsonElement result;
        // Serialized with the concrete class so the subclass's own fields are written. Types other
        // than the two known overlays serialize to null.
        if (!(overlay instanceof AssetFrameOverlay)) {
            if (!(overlay instanceof ResourceFrameOverlay)) {
                result = null;
            } else {
                result = serializationContext.serialize(overlay, ResourceFrameOverlay.class);
            }
        } else {
            result = serializationContext.serialize(overlay, AssetFrameOverlay.class);
        }
        return result;
    }
}
