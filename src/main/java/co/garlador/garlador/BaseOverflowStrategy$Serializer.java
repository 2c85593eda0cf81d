package co.garlador.garlador;

import android.content.Context;

import java.lang.reflect.Type;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

/**
 * Writes a strategy as {"name": ..., "data": ...}, which is the shape deserializeStrategy reads
 * back.
 */
class BaseOverflowStrategy$Serializer implements JsonDeserializer, JsonSerializer<BaseOverflowStrategy> {
    private final Context context;

    public BaseOverflowStrategy$Serializer(Context context) {
        this.context = context;
    }

    @Override
    public Object deserialize(JsonElement json, Type type, JsonDeserializationContext deserializationContext) {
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
        String name = object.get("name").getAsString();
        JsonObject data = object.getAsJsonObject("data");
        BaseOverflowStrategy strategy;
        // Any name other than LATEST or HIGHLIGHT yields a TimelapseBuffer. This includes
        // TIMELAPSE and unknown names.
        if (name.equals(OverflowStrategy.LATEST.toString())) {
            strategy = new LatestOverflowStrategy(this.context);
        } else if (name.equals(OverflowStrategy.HIGHLIGHT.toString())) {
            strategy = new HighlightOverflowStrategy(this.context);
        } else {
            strategy = new TimelapseBuffer(this.context);
        }
        // State is restored only after the strategy has been created with this serializer's
        // context.
        strategy.fromJson(data);
        return strategy;
    }
}
