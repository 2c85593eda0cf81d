/*
 * Pairs each kind of share media with its MIME type and file extension, and builds its paths
 * through GarladorUtils.createRecordingFile, where the final flag picks the temp file. isSupported
 * tells whether this device can produce the type.
 */
package co.garlador.garlador;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;

/**
 * The media a share can carry. Each recording keeps its media under its own directory, in a
 * folder named after the share id: encoders write the "-temp" output file, which is then moved
 * to the media file that is shared and uploaded.
 */
enum ShareMediaType {
    GIF("image/gif", ".gif"),
    MP4("video/mp4", ".mp4"),
    PNG("image/png", ".png"),
    TEXT("text/plain", ".txt");

    final String mimeType;
    final String extension;

    ShareMediaType(String mimeType, String extension) {
        this.mimeType = mimeType;
        this.extension = extension;
    }

    String getMimeType() {
        return mimeType;
    }

    /**
     * MP4 needs a device encoder, which MediaEncoder probes; the other types are always there.
     */
    boolean isSupported(@NonNull Context context) {
        if (this != MP4) {
            return true;
        }
        // One encoder reporting MP4 is enough; an empty encoder list leaves MP4 unsupported.
        for (MediaEncoder encoder : MediaEncoder.getEncoders(context)) {
            if (encoder.getFormat() == MP4) {
                return true;
            }
        }
        return false;
    }

    /** The finished media of a share. */
    File getMediaFile(@NonNull Context context, @NonNull String recordingId, @Nullable String shareId) {
        // The two file methods differ only in the final flag; shareId may be null.
        return GarladorUtils.createRecordingFile(context, recordingId, shareId, extension, false);
    }

    /** Where an encoder writes before its output is moved to the media file. */
    File cacheFile(@NonNull Context context, @NonNull String recordingId, @Nullable String shareId) {
        return GarladorUtils.createRecordingFile(context, recordingId, shareId, extension, true);
    }
}
