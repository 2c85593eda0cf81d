/*
 * A single callback that receives the width and height of a capturer's frames.
 */
package co.garlador.garlador;

/**
 * Told the size of the frames a capturer produces.
 */
interface CaptureSizeListener {
    void setSize(int width, int height);
}
