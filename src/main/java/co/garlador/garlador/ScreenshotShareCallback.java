/*
 * Stands in for the usual share callback during a screenshot share; its first result or failure
 * installs a new ShareCallbackAdapter in SharingManager and forwards the call to it.
 */
package co.garlador.garlador;

/**
 * The share callback while a screenshot is shared: the result is handled as for any share, and
 * the usual callback is put back for the shares that follow.
 */
class ScreenshotShareCallback implements ShareResultCallback {
    private final ScreenshotShareTask task;

    ScreenshotShareCallback(ScreenshotShareTask task) {
        this.task = task;
    }

    @Override
    public void onShareResult(boolean completed, String shareId) {
        restoreDefault().onShareResult(completed, shareId);
    }

    @Override
    public void onFailure() {
        restoreDefault().onFailure();
    }

    /**
     * A fresh adapter is made per call and set as SharingManager's callback, so later results go
     * to that adapter.
     */
    private ShareResultCallback restoreDefault() {
        final ShareResultCallback callback = new ShareCallbackAdapter(task.garlador);
        task.garlador.sharingManager.setShareCallback(callback);
        return callback;
    }
}
