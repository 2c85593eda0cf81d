package co.garlador.garlador;

/**
 * What feeding one frame to the MP4 encoder gave.
 */
enum FrameResult {
    /** The frame was fed and more follow. */
    INCOMPLETE,
    /** The last frame was fed and the input stream ended. */
    COMPLETE,
    /** The frame could not be decoded and was skipped. */
    ERROR
}
