/*
 * Runs one share inside a diagnostics action. It builds the share intent from the stored config,
 * URI, packages and extras, starts it from the given activity, and logs a share-started event for
 * the last share. It then schedules DelayedShareCheck on the sharing manager's handler to run
 * 10000 ms (10 s) later.
 */
package co.garlador.garlador;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

class ShareRunnable implements Runnable {
    final SharingManager sharingManager;
    final long timestamp;
    final ImmutableShareConfig config;
    final Uri uri;
    final String[] packages;
    final Bundle extras;
    final Activity activity;

    ShareRunnable(SharingManager sharingManager,
                  long timestamp,
                  ImmutableShareConfig config,
                  Uri uri,
                  String[] packages,
                  Bundle extras,
                  Activity activity) {
        this.sharingManager = sharingManager;
        this.timestamp = timestamp;
        this.config = config;
        this.uri = uri;
        this.packages = packages;
        this.extras = extras;
        this.activity = activity;
    }

    @Override
    public void run() {
        Diagnostics.startAction("share.async");
        try {
            // Records how long the task waited since the timestamp taken when it was created.
            Diagnostics.recordQueueWait(timestamp);
            Intent intent = sharingManager.buildShareIntent(config, uri, packages, extras);
            activity.startActivity(intent);
            String id = BitmapLoader.getInstance().getSessionIdStore().getId();
            sharingManager.sdkComponents.logEvent(ShareStartedEvent.create(id, sharingManager.getLastShare().getShareId()));
            sharingManager.handler.postDelayed(new DelayedShareCheck(this), 10000);
        } catch (RuntimeException e) {
            Diagnostics.logException(e);
        } finally {
            Diagnostics.endAction();
        }
    }
}
