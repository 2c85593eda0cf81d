/*
 * A queued Runnable holding a manager and an id; when run it stops capture if that id is the
 * current recording, then has the store delete it.
 */
package co.garlador.garlador;

/**
 * Deletes a recording, its frames and its media, on the recording thread.
 */
class RemoveRecordingTask implements Runnable {
    private final RecordingManager manager;
    private final String recordingId;

    RemoveRecordingTask(RecordingManager manager, String recordingId) {
        this.manager = manager;
        this.recordingId = recordingId;
    }

    @Override
    public void run() {
        // A RuntimeException is logged and not rethrown, so it does not leave run.
        try {
            final Recording current = manager.currentRecording;
            // Capture is switched off and stopped, and the current recording cleared, before the
            // store deletes anything, so no frame is written into a removed recording; other ids
            // are deleted without touching capture.
            if (current != null && current.getRecordingId().equals(recordingId)) {
                manager.capturing.set(false);
                current.stopCapture();
                manager.currentRecording = null;
            }
            manager.recordingStore.delete(recordingId);
        } catch (RuntimeException e) {
            Diagnostics.logException(e);
        }
    }
}
