/*
 * Abstract recording state whose frames are files named by their decimal frame number in a frames
 * directory under the recording directory. Subclasses decide how the frames are listed, and
 * writing delegates to the frame itself.
 */
package co.garlador.garlador;

import java.io.File;
import java.util.List;
import java.util.Locale;

/**
 * Frames stored as files in the "Frames" folder of a recording's directory, each named by its
 * frame number.
 */
abstract class FrameStorage implements RecordingState {
    final File directory;

    FrameStorage(File recordingDirectory) {
        directory = GarladorUtils.framesDir(recordingDirectory);
    }

    abstract List<File> listFrames();

    @Override
    public List<File> getFrameFiles() {
        return listFrames();
    }

    @Override
    public boolean write(CaptureFrame frame, int frameNumber) {
        return frame.write(frameFile(frameNumber));
    }

    File frameFile(int frameNumber) {
        // Locale.ENGLISH keeps the name as plain ASCII digits, so frame 12 is file "12", which
        // FrameFileComparator can parse back.
        return new File(directory, String.format(Locale.ENGLISH, "%d", frameNumber));
    }
}
