/*
 * A Gson adapter that writes dates through IsoDateFormatter and reads them back from strings,
 * passing JSON null through in both directions.
 */
package co.garlador.garlador;

import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.text.ParsePosition;
import java.util.Date;

/**
 * Dates as ISO 8601 strings.
 */
class DateTypeAdapter extends TypeAdapter<Date> {
    @Override
    public void write(JsonWriter out, Date date) throws IOException {
        if (date == null) {
            out.nullValue();
        } else {
            out.value(IsoDateFormatter.getInstance().format(date));
        }
    }

    @Override
    public Date read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        final String text = in.nextString();
        // Parsing starts at index 0. A null result becomes a JsonSyntaxException naming the text,
        // so Gson reports the bad value instead of storing null.
        final Date date = IsoDateFormatter.getInstance().parse(text, new ParsePosition(0));
        if (date == null) {
            throw new JsonSyntaxException("Not an ISO 8601 date: " + text);
        }
        return date;
    }
}
