/*
 * now() adds the stored offset to System.currentTimeMillis(), so an offset of 5000 reads five
 * seconds ahead of the device. The offset is volatile, so a value set on one thread is seen on
 * others.
 */
package co.garlador.garlador;

/**
 * The SDK's clock: the device clock plus an offset that is kept between sessions.
 */
final class ClockSync {
    private static volatile long offset = 0;

    private ClockSync() {
    }

    static void setOffset(long offsetMillis) {
        offset = offsetMillis;
    }

    static long getOffset() {
        return offset;
    }

    static long now() {
        return System.currentTimeMillis() + offset;
    }
}
