/*
 * Wraps manager.stopRecording() in a Runnable so it can be queued; a RuntimeException it throws is
 * logged rather than leaving run.
 */
package co.garlador.garlador;

/**
 * Ends the current recording, on the recording thread.
 */
class ResetTask implements Runnable {
    private final RecordingManager manager;

    ResetTask(RecordingManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        try {
            manager.stopRecording();
        } catch (RuntimeException e) {
            Diagnostics.logException(e);
        }
    }
}
