/*
 * register() subscribes to connectivity broadcasts only if the app holds ACCESS_NETWORK_STATE;
 * each broadcast runs the ConnectivityChecker built in the constructor. scheduleRetry and
 * scheduleCheck post a RetryTask to a handler shared by all instances, and do so only when that
 * permission is missing. The two static flags are shared by every instance: retryScheduled limits
 * pending posts, and networkRetryAllowed chooses between a queued and an inline check.
 */
package co.garlador.garlador;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.Process;
import android.support.annotation.NonNull;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Receives connectivity changes of the device and runs a connectivity check, which notifies
 * the listener when the device is connected.
 */
class NetworkMonitor extends BroadcastReceiver {

    final ConnectivityListener connectivityListener;

    /**
     * Set once a RetryTask is posted; while it stays true, scheduleRetry posts nothing more.
     */
    final static AtomicBoolean retryScheduled = new AtomicBoolean(false);

    /**
     * Static, so retries from every instance share one handler; receiverHandler is per instance.
     */
    private final static Handler retryHandler = GarladorUtils.createHandlerThread("NetworkRetry");

    private final Handler receiverHandler = GarladorUtils.createHandlerThread("NetworkReceiver");

    final static AtomicBoolean networkRetryAllowed = new AtomicBoolean(true);

    private final Context context;

    private final ConnectivityChecker checker;

    NetworkMonitor(@NonNull Context context, @NonNull final ConnectivityListener connectivityListener) {
        this.context = context;
        this.connectivityListener = connectivityListener;
        checker = new ConnectivityChecker(context, connectivityListener);
    }

    /**
     * Below API 23 the permission is checked for this process. Without it, register() only warns
     * and scheduleRetry posts retries.
     */
    private boolean hasNetworkPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.checkSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED;
        } else {
            return context.checkPermission(Manifest.permission.ACCESS_NETWORK_STATE, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
        }
    }

    void register() {
        if (hasNetworkPermission()) {
            IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            // Registered with the context given to the constructor; without the permission nothing
            // is registered and onReceive never fires from this path.
            context.registerReceiver(this, intentFilter);
        } else {
            Diagnostics.warn(
                    "Network status detection unavailable. To enable, request the " +
                            "\"android.permission.ACCESS_NETWORK_STATE\" permission in your" +
                            "app's AndroidManifest.xml");
        }
    }

    void scheduleCheck() {
        // 300000 ms is five minutes.
        scheduleRetry(300000L);
    }

    void scheduleRetry(long delay) {
        if (!hasNetworkPermission()) {
            // getAndSet makes the test-and-set atomic, so of several concurrent callers only one
            // posts.
            if (!retryScheduled.getAndSet(true)) {
                postDelayed(new RetryTask(this), delay);
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // true queues the check on receiverHandler; false runs it inline on the thread
            // delivering the broadcast, which for this registerReceiver call is the main thread.
            if (networkRetryAllowed.get()) {
                // The check goes on the receiver thread, separate from the network retry thread.
                postToReceiver(checker);
            } else {
                checker.run();
            }
        } catch (RuntimeException e) {
            Diagnostics.logException(e);
        }
    }

    void postToReceiver(Runnable task) {
        receiverHandler.post(task);
    }

    void postDelayed(Runnable task, long delay) {
        retryHandler.postDelayed(task, delay);
    }
}
