/*
 * Formats and parses dates through Gson's ISO8601Utils; a failed parse becomes a null result with
 * the error offset stored in the ParsePosition.
 */
package co.garlador.garlador;

import android.support.annotation.Nullable;

import com.google.gson.internal.bind.util.ISO8601Utils;

import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Date;

/**
 * ISO 8601 dates in UTC with milliseconds, as the backend reads and writes them. Stateless, so one
 * instance can be shared between threads.
 */
class IsoDateFormatter {
    private static final IsoDateFormatter INSTANCE = new IsoDateFormatter();

    static IsoDateFormatter getInstance() {
        return INSTANCE;
    }

    String format(Date date) {
        // Passing true adds milliseconds to the output, which is written in UTC.
        return ISO8601Utils.format(date, true);
    }

    /**
     * Returns null, with the error index set, when the text is no ISO 8601 date.
     */
    @Nullable
    Date parse(String source, ParsePosition pos) {
        try {
            return ISO8601Utils.parse(source, pos);
        } catch (ParseException e) {
            // The error offset is copied from the exception, so callers can see where parsing
            // stopped.
            pos.setErrorIndex(e.getErrorOffset());
            return null;
        }
    }
}
