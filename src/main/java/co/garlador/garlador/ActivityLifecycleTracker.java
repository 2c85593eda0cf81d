/*
 * Tracks the app's foreground session from activity lifecycle callbacks and forwards deep links. A
 * counter of started-but-not-stopped activities turns the first start into listener.start() and a
 * drop to zero into listener.finish(). Every resume also calls start() and every pause calls
 * flush(). When a started activity's intent carries a data URI, that URI goes to
 * Garlador.handleDeepLink once, guarded by a marker extra on the same intent. Every callback
 * catches RuntimeException and hands it to Diagnostics, so an SDK failure never propagates into
 * the host activity's lifecycle.
 */
package co.garlador.garlador;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;

class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {

    /**
     * Handler for lifecycle state changes. Should be provided in the constructor.
     */
    private final SessionLifecycle listener;

    /**
     * Number of activities started and not yet stopped. Android starts the incoming activity
     * before stopping the outgoing one, so moving from A to B goes 1, 2, 1 and never passes
     * through zero mid-switch.
     */
    private int startedCount = 0;

    ActivityLifecycleTracker(@NonNull final SessionLifecycle listener) {
        this.listener = listener;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        try {
            long start = System.nanoTime();
            Diagnostics.logVerbose("onActivityCreated() called with activity=%s, bundle=%s", activity, bundle);
            Diagnostics.logTiming("GarladorLifeCycleCallbacks.onActivityCreated", start);
        } catch (RuntimeException e) {
            Diagnostics.logException(e);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        try {
            long start = System.nanoTime();
            Diagnostics.logVerbose("onActivityStarted() called with activity=%s", activity);
            ++startedCount;
            // Only the 0-to-1 step opens the session; e.g. a second activity starting raises the
            // count to 2 without calling start().
            if (startedCount == 1) {
                listener.start();
            }

            // The deep-link checks come after the count update, so an activity without an intent
            // or URI still counts toward the session.
            Intent intent = activity.getIntent();
            if (intent == null) {
                Diagnostics.logTiming("GarladorLifeCycleCallbacks.onActivityStartedNoIntent", start);
                return;
            }

            Uri uri = intent.getData();
            if (uri == null) {
                Diagnostics.logTiming("GarladorLifeCycleCallbacks.onActivityStartedNoUri", start);
                return;
            }

            if (intent.getBooleanExtra("EXTRA_GARLADOR_INTENT_HANDLED", false)) {
                Diagnostics.logDebug("This link has already been handled, aborting");
                return;
            }

            // The marker is written on the activity's own Intent before handling, so stopping and
            // restarting the same activity hits the check above and skips the link, even if
            // handleDeepLink threw the first time.
            intent.putExtra("EXTRA_GARLADOR_INTENT_HANDLED", true);

            Garlador.handleDeepLink(uri);
            Diagnostics.logTiming("GarladorLifeCycleCallbacks.onActivityStarted", start);
        } catch (RuntimeException e) {
            Diagnostics.logException(e);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        try {
            long start = System.nanoTime();
            Diagnostics.logVerbose("onActivityResumed() called with activity=%s", activity);
            // Runs on every resume regardless of startedCount, so start() is called twice when the
            // first activity opens: once from onActivityStarted, once here.
            listener.start();
            Diagnostics.logTiming("GarladorLifeCycleCallbacks.onActivityResumed", start);
        } catch (RuntimeException e) {
            Diagnostics.logException(e);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        try {
            long start = System.nanoTime();
            Diagnostics.logVerbose("onActivityPaused() called with activity=%s", activity);
            // Each pause flushes through the listener, even when another of the app's activities
            // is about to resume.
            listener.flush();
            Diagnostics.logTiming("GarladorLifeCycleCallbacks.onActivityPaused", start);
        } catch (RuntimeException e) {
            Diagnostics.logException(e);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        try {
            long start = System.nanoTime();
            Diagnostics.logVerbose("onActivityStopped() called with activity=%s", activity);
            --startedCount;
            // The "<= 0" test also finishes when the count has gone negative, e.g. a stop with no
            // matching start, so finish() repeats on each stop while the counter stays below zero.
            if (startedCount <= 0) {
                listener.finish();
            }
            Diagnostics.logTiming("GarladorLifeCycleCallbacks.onActivityStopped", start);
        } catch (RuntimeException e) {
            Diagnostics.logException(e);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        try {
            long start = System.nanoTime();
            Diagnostics.logVerbose("onActivitySaveInstanceState() called with activity=%s, bundle=%s", activity, bundle);
            Diagnostics.logTiming("GarladorLifeCycleCallbacks.onActivitySaveInstanceState", start);
        } catch (RuntimeException e) {
            Diagnostics.logException(e);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        try {
            long start = System.nanoTime();
            Diagnostics.logVerbose("onActivityDestroyed() called with activity=%s", activity);
            Diagnostics.logTiming("GarladorLifeCycleCallbacks.onActivityDestroyed", start);
        } catch (RuntimeException e) {
            Diagnostics.logException(e);
        }
    }
}
