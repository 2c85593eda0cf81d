/*
 * Immutable pair of a path and a delay, built by PreviewData.loadFrames for each frame.
 */
package co.garlador.garlador;

/**
 * One frame of a preview: its file and how long it is shown, in ms.
 */
class PreviewFrame {
    final String path;
    final int delayMs;

    PreviewFrame(String path, int delayMs) {
        this.path = path;
        this.delayMs = delayMs;
    }
}
