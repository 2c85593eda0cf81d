/*
 * Color table mode for GifEncoder; volatile, so a write from any thread is seen by later reads.
 */
package co.garlador.garlador;

/**
 * GIF options set through the public API and read by {@link GifEncoder}.
 */
final class GifSettings {
    static volatile GifColorTable colorTable = GifColorTable.ANALYZED;
}
