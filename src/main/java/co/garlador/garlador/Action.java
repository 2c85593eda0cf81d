/*
 * Times one action: the start is taken at construction, and finish() turns the elapsed nanoseconds
 * into milliseconds. Until finish() runs, the duration stays -1.
 */
package co.garlador.garlador;

import android.support.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

/**
 * One sampled instrumentation action: its name, how long it took and the values put into it.
 */
class Action {
    final String name;
    /**
     * Marked transient, so Gson leaves it out when serializing the action.
     */
    final transient long startNanos = System.nanoTime();
    final Map<String, Object> data = new HashMap<>();
    private double durationMs = -1;

    Action(@NonNull String name) {
        this.name = name;
    }

    void finish() {
        durationMs = (System.nanoTime() - startNanos) / 1e6;
    }

    @Override
    public String toString() {
        return "Action(" + name + ", " + durationMs + "ms, " + data + ")";
    }
}
