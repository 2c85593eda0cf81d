/*
 * Draws an overlay image over the last frame of a capture and writes the result beside it.
 * applyLastFrame decodes the input file and hands the bitmap to drawLastFrameOverlay. That method
 * copies it and stretches the overlay onto the copy through drawScaledOverlay, and applyLastFrame
 * then encodes the result. Subclasses only say where the overlay bytes come from, via openStream
 * and getSource. Each failure path falls back to the unmodified image or input file and records
 * the outcome under the lastFrameOverlay diagnostics keys. Serializer reads and writes the two
 * known subclasses as JSON.
 */
package co.garlador.garlador;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.support.annotation.NonNull;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

abstract class FrameOverlay {

    /**
     * Shared identity matrix, so the already scaled overlay is drawn at the origin with no
     * transform.
     */
    private static final Matrix identityMatrix = new Matrix();

    static FrameOverlay forAsset(String filePath) {
        return new AssetFrameOverlay(filePath);
    }

    static FrameOverlay forDrawable(int drawableResource) {
        return new ResourceFrameOverlay(drawableResource);
    }

    @NonNull
    File applyLastFrame(Context context, File inputFile) {
        // Output goes to a file named "-1" in the input's own directory.
        File outputFile = new File(inputFile.getParentFile(), "-1");
        BitmapCodec codec = BitmapLoader.getInstance().getBitmapCodec();
        Bitmap original = codec.decodeFile(inputFile.getAbsolutePath());
        if (original == null) {
            Diagnostics.logDebug("Failed to read last frame, unable to apply last frame overlay.");
        } else {
            Bitmap frame = drawLastFrameOverlay(context, original);
            boolean success = codec.encode(frame, outputFile);
            // Both are recycled whether or not encoding succeeded. If the overlay failed, frame is
            // the decoded original itself, and recycling it twice does nothing.
            frame.recycle();
            original.recycle();
            if (success) {
                return outputFile;
            }
        }
        // Reached when decoding or encoding fails, so the caller still gets a usable file.
        return inputFile;
    }

    @NonNull
    Bitmap drawLastFrameOverlay(@NonNull Context context, @NonNull Bitmap original) {
        long start = System.nanoTime();
        // Canvas needs a mutable bitmap, and a decoded one may not be, so the overlay is drawn on
        // a mutable ARGB_8888 copy; the original stays untouched for the fallback.
        Bitmap frame = original.copy(Bitmap.Config.ARGB_8888, true);
        try (InputStream overlayStream = openStream(context)) {
            // Set before drawing, so a failed decode's "error" is what stays.
            Diagnostics.putString("lastFrameOverlay", getSource());
            drawScaledOverlay(frame, overlayStream);
        } catch (IOException e) {
            Diagnostics.warn("Failed to add the last frame overlay image, got %s (traceback: %s)", e.getMessage(), Diagnostics.stackTraceToString(e));
            Diagnostics.putString("lastFrameOverlay", "error");
            Diagnostics.putString("lastFrameOverlayError", e.getMessage());
            frame.recycle();
            // The copy is freed and the unmodified original returned, so the caller still encodes
            // a frame.
            return original;
        } catch (RuntimeException e) {
            Diagnostics.putString("lastFrameOverlay", "error");
            Diagnostics.putString("lastFrameOverlayError", e.getMessage());
            Diagnostics.logException(e);
            frame.recycle();
            return original;
        }
        Diagnostics.logTiming("getLastFrameWithOverlay", start);
        return frame;
    }

    abstract InputStream openStream(Context context) throws IOException;

    abstract String getSource();

    private void drawScaledOverlay(Bitmap frame, InputStream inputStream) {
        long start = System.nanoTime();

        // A null result means the bytes were not a decodable image; this does not throw, so
        // drawLastFrameOverlay then returns the untouched copy.
        Bitmap overlay = BitmapFactory.decodeStream(inputStream, null, null);

        if (overlay == null) {
            Diagnostics.logDebug("Last frame overlay could not be decoded, skipping");
            Diagnostics.putString("lastFrameOverlay", "error");
            Diagnostics.putString("lastFrameOverlayError", "Last frame overlay could not be decoded, skipping");
            return;
        }

        Diagnostics.putInt("lastFrameOverlayHeight", overlay.getHeight());
        Diagnostics.putInt("lastFrameOverlayWidth", overlay.getWidth());

        // Stretched to the frame's exact size with no aspect-ratio preservation and no filtering:
        // a 200x100 overlay on a 1080x1920 frame becomes 1080x1920.
        overlay = Bitmap.createScaledBitmap(overlay,
                frame.getWidth(),
                frame.getHeight(),
                false
        );

        Canvas canvas = new Canvas(frame);
        canvas.drawBitmap(overlay, identityMatrix, null);
        Diagnostics.logTiming("addLastFrameOverlay", start);
    }

    @Override
    public String toString() {
        // Reads the subclasses' own fields, so any other subclass prints as unknown.
        if (this instanceof AssetFrameOverlay) {
            return "lastFrameOverlayAsset=" + ((AssetFrameOverlay) this).assetName;
        } else if (this instanceof ResourceFrameOverlay) {
            return "lastFrameOverlayDrawable=" + ((ResourceFrameOverlay) this).resourceId;
        } else {
            return "lastFrameOverlay=unknown";
        }
    }

    static class Serializer implements JsonDeserializer<FrameOverlay>, JsonSerializer<FrameOverlay> {
        @Override
        public FrameOverlay deserialize(JsonElement json, Type type, JsonDeserializationContext deserializationContext) {
            return deserializeOverlay(json, type, deserializationContext);
        }

        public FrameOverlay deserializeOverlay(JsonElement json, Type type, JsonDeserializationContext deserializationContext) {
            JsonObject object = json.getAsJsonObject();
            JsonElement filePath = object.get("filePath");
            FrameOverlay overlay;
            // filePath wins when both keys are present; with neither key, deserialization yields
            // null.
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
            // Serializes under the concrete class so that the subclass's own fields are written;
            // any other type, and null, gives a null element.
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
}
