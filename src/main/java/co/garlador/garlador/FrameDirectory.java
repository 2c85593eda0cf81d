/*
 * Stores each frame as a file in a directory, with the frame number in decimal as the file name.
 * listFrames() returns the files in the order FrameFileComparator gives, or an empty list when the
 * directory cannot be listed, and deleteFrames() removes frames spaced at a fixed stride.
 */
package co.garlador.garlador;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * A list of frames backed by a directory, where each file corresponds to one frame.
 */
class FrameDirectory extends FrameStorage {

    public FrameDirectory(File backingDirectory) {
        super(backingDirectory);
    }

    public static FrameDirectory create(File backingDirectory) {
        return new FrameDirectory(backingDirectory);
    }

    @Override
    List<File> listFrames() {
        List<File> frames;
        File[] files = directory.listFiles();
        // listFiles() returns null when the path is not a readable directory.
        if (files == null) {
            Diagnostics.logVerbose("Could not get frames from invalid directory: %s", directory.toString());
            frames = new ArrayList<>();
        } else {
            Arrays.sort(files, new FrameFileComparator());
            frames = Arrays.asList(files);
        }
        return frames;
    }

    public int deleteFrames(int max, int rate) {
        int deleted = 0;
        // For example, max 10 with rate 4 deletes frames 2, 6 and 10. Max 8 with rate 4 is lowered
        // to 7, so only frames 2 and 6 are deleted.
        if (max % rate == 0) max--;
        for (int i = rate/2; i <= max; i += rate) {
            File file = new File(directory, String.format(Locale.ENGLISH, "%d", i));
            if (file.delete()) deleted++;
        }
        return deleted;
    }
}
