/*
 * An instance wrapper over ClockSync.now(), so parts can hold a clock object instead of calling
 * the static method.
 */
package co.garlador.garlador;

/**
 * The clock that parts get from BitmapLoader.
 */
class Clock {
    long now() {
        return ClockSync.now();
    }
}
