/*
 * Keeps a ring buffer of capture timestamps and derives frames per second from its oldest and
 * newest entries.
 */
package co.garlador.garlador;

import android.os.SystemClock;

/**
 * Measures the rate at which frames are really captured, over the last few captures.
 */
class FrameRateTracker {
    private final long[] times;
    private int count;
    /** The last rate measured, or set when a recording is restored. */
    int frameRate;

    FrameRateTracker(int maxFrames) {
        // The buffer holds between 2 and 10 timestamps: a maxFrames of 1 gives 2, and a maxFrames
        // of 30 gives 10.
        times = new long[Math.max(2, Math.min(maxFrames, 10))];
    }

    /**
     * Records a capture now and returns the frames per second over the kept captures, or 0 until
     * there are two.
     */
    synchronized int measureFrameRate() {
        // count only grows, and count modulo the length picks the slot, so once the ring is full
        // each capture overwrites the oldest entry.
        times[count % times.length] = SystemClock.elapsedRealtime();
        count++;
        final int samples = Math.min(count, times.length);
        if (samples < 2) {
            return 0;
        }
        final long newest = times[(count - 1) % times.length];
        final long oldest = times[(count - samples) % times.length];
        // Two captures in the same millisecond would divide by zero, so the previous rate is
        // returned unchanged instead.
        if (newest == oldest) {
            return frameRate;
        }
        // Ten samples spanning 300 ms give (10 - 1) * 1000 / 300 = 30 fps.
        frameRate = (int) Math.round((samples - 1) * 1000.0 / (newest - oldest));
        return frameRate;
    }
}
