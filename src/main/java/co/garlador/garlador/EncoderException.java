/*
 * Checked exception for an encoder setup failure that collects keyed details; report() writes the
 * error, its tag and every detail into the current diagnostics action.
 */
package co.garlador.garlador;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An encoder could not be set up on this device. The tag names the step that failed, and details
 * from the codec can be added for the report.
 */
class EncoderException extends Exception {
    private final String tag;
    /**
     * LinkedHashMap keeps insertion order, so report() writes details in the order they were
     * added; a repeated key keeps its first position but takes the new value.
     */
    private final Map<String, Object> details = new LinkedHashMap<>();

    EncoderException(String tag, String message) {
        super(message);
        this.tag = tag;
    }

    EncoderException(String tag, String message, Throwable cause) {
        super(message, cause);
        this.tag = tag;
    }

    void addDetail(String key, Object value) {
        details.put(key, value);
    }

    /**
     * Puts the failure into the current diagnostics action.
     */
    void report() {
        Diagnostics.reportError(this);
        Diagnostics.putString("encoderError", tag);
        for (Map.Entry<String, Object> detail : details.entrySet()) {
            // Each key is prefixed with the tag, so key "width" under tag "init" is stored as
            // "init-width".
            Diagnostics.putObject(tag + "-" + detail.getKey(), detail.getValue());
        }
    }
}
