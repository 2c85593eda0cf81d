/*
 * Contract between a recording and its frame storage: frames go in one at a time by number, and
 * getFrameFiles lists what is stored.
 */
package co.garlador.garlador;

import java.io.File;
import java.util.List;

/**
 * The frames a recording has stored.
 */
interface RecordingState {
    List<File> getFrameFiles();

    /**
     * Stores the frame under its number; returns false when it could not be written.
     */
    boolean write(CaptureFrame frame, int frameNumber);
}
