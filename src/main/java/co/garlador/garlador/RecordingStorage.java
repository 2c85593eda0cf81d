package co.garlador.garlador;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

/**
 * Saves each Recording's state to its own file, keyed by recording ID, using the serializer from
 * BitmapLoader.
 */
class RecordingStorage {
    private final Context appContext;
    private final Gson gson;

    public RecordingStorage(Context context) {
        // Holds the application context, so this object never keeps an Activity alive.
        appContext = context.getApplicationContext();
        gson = BitmapLoader.getInstance().getSerializer();
    }

    /**
     * Serialize and persist the recording.
     * @param recording the state to save.
     */
    public void save(Recording recording) {
        String json = gson.toJson(recording);
        File file = GarladorUtils.recordingStateFileFor(appContext, recording.getRecordingId());
        OutputStreamWriter outputStreamWriter = null;
        try {
            outputStreamWriter = GarladorUtils.openUtf8Writer(file);
            outputStreamWriter.write(json);
            outputStreamWriter.flush();
        } catch (IOException x) {
            // Write failures are only logged; save never throws, so the caller cannot tell whether
            // the state reached disk.
            Diagnostics.logVerbose("Failed to save state of recording '%s' to disk: %s", recording.getRecordingId(), Diagnostics.stackTraceToString(x));
        } finally {
            // Runs on every path; the writer may still be null here if opening the file failed.
            GarladorUtils.closeQuietly(outputStreamWriter);
        }
    }

    /**
     * Attempt to load a serialized recording from disk.
     * @return the recording, or null if there is no serialized recording to return.
     */
    @Nullable
    public Recording load(String recordingId) {
        return load(GarladorUtils.recordingStateFileFor(appContext, recordingId));
    }

    /**
     * Attempt to load a serialized recording from disk.
     * @return the recording, or null if there is no serialized recording to return.
     */
    @Nullable
    public Recording load(File file) {
        InputStreamReader source = null;
        try {
            if (file.exists()) {
                source = GarladorUtils.openUtf8Reader(file);
                JsonReader reader = gson.newJsonReader(source);
                Recording recording = gson.fromJson(reader, Recording.class);
                // The screen capture is set from RecordingManager after reading, not taken from
                // the file.
                recording.setScreenCapture(RecordingManager.getCapture());
                source.close();
                reader.close();
                return recording;
            } else {
                return null;
            }
        } catch (Exception x) {
            // Any failure, including unreadable content, gives null, exactly as a missing file
            // does.
            Diagnostics.logVerbose("Got exception when deserializing recording, ignoring: %s", x.toString());
            return null;
        } finally {
            // Also closes the file when reading it failed.
            GarladorUtils.closeQuietly(source);
        }
    }

    /**
     * Delete the serialized representation of a recording from disk.
     * @param recording the recording state to delete.
     */
    public void delete(Recording recording) {
        delete(recording.getRecordingId());
    }

    /**
     * Delete the serialized representation of a recording from disk.
     * @param recordingId the recording ID to delete.
     */
    public void delete(@NonNull String recordingId) {
        // Removes the whole directory for this ID, so the frames TimelapseBuffer stores there go
        // too, not just the state file.
        GarladorUtils.deleteFiles(GarladorUtils.getDir(appContext, recordingId));
    }
}
