/*
 * Gson adapter that writes a Uri as its toString value and reads it back with Uri.parse, with JSON
 * null standing for a null Uri both ways.
 */
package co.garlador.garlador;

import android.net.Uri;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Uris as their string form.
 */
class UriTypeAdapter extends TypeAdapter<Uri> {
    @Override
    public void write(JsonWriter out, Uri uri) throws IOException {
        if (uri == null) {
            out.nullValue();
        } else {
            out.value(uri.toString());
        }
    }

    @Override
    public Uri read(JsonReader in) throws IOException {
        // peek is checked first because nextString fails on a JSON null, and nextNull consumes
        // that token so the reader moves on.
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        return Uri.parse(in.nextString());
    }
}
