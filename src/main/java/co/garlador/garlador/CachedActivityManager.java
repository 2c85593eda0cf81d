/*
 * Keeps an in-memory snapshot of installed activities that can receive ACTION_SEND shares of GIF,
 * MP4 or text, along with a per-activity launch score persisted as JSON in SharedPreferences.
 * Calls to create() and refreshPackage() hand the single PackageRefresher to a background handler,
 * and the package-change receiver is registered with this manager. On the handler, refresh()
 * queries PackageManager, merges the results by key, applies the stored scores and swaps the
 * volatile cache in one write. incrementAsync() borrows one of two pooled FrecencyIncrementers to
 * post increment(), which bumps the cached activity's score, copies it into frecencyScores and
 * saves the map. refresh() only applies scores already in frecencyScores, so they appear once
 * loadScores() has filled that map.
 */
package co.garlador.garlador;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import com.google.gson.Gson;

class CachedActivityManager {

    private final Gson serializer;
    private final SharedPreferences preferences;
    private final Context context;
    private final PackageManager packageManager;
    /**
     * Refreshers and incrementers are posted to this handler, so refresh() and increment() run on
     * it rather than on the caller's thread.
     */
    private final Handler handler = GarladorUtils.createHandlerThread("CachedActivityManager");
    /**
     * Synchronized because increment() writes scores on the handler while loadScores(),
     * saveScores() and refresh() may read or fill the map from other threads.
     */
    private final Map<String, Long> frecencyScores = Collections.synchronizedMap(new HashMap<>());

    // No need for an atomic reference, just use volatile instead.
    private volatile ActivitySnapshot cache = new ActivitySnapshot(new HashMap<>());

    /**
     * Gives Gson the full generic map type, so stored JSON is read back as a String-to-Long map.
     */
    private final static Type TYPE_TOKEN = new FrecencyScoresType().getType();

    // Increment tasks must take an incrementer from this queue before running to avoid flooding the handler.
    final ArrayBlockingQueue<FrecencyIncrementer> incrementers = new ArrayBlockingQueue<>(2);
    /**
     * Capacity one. A refresh request that arrives while the only refresher is taken is dropped,
     * not queued.
     */
    final ArrayBlockingQueue<PackageRefresher> refreshers = new ArrayBlockingQueue<>(1);

    private CachedActivityManager(Context context) {
        this.context = context;
        packageManager = this.context.getPackageManager();
        serializer = BitmapLoader.getInstance(context).getSerializer();
        preferences = BitmapLoader.getInstance().getPreferences();

        // Build intent filter
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addDataScheme("package");

        // Package broadcasts carry a package: data URI, so the filter needs the "package" data
        // scheme to match them.
        context.registerReceiver(new PackageChangeReceiver(this), filter);
        // Two incrementers are pooled, so at most two increment tasks are handed to the handler at
        // a time.
        incrementers.add(new FrecencyIncrementer(this));
        incrementers.add(new FrecencyIncrementer(this));
        refreshers.add(new PackageRefresher(this));
    }

    /**
     * The constructor alone leaves the cache empty, so create() starts a first refresh before
     * returning the manager.
     */
    static CachedActivityManager create(Context context) {
        CachedActivityManager manager = new CachedActivityManager(context);
        manager.refreshAsync();
        return manager;
    }

    void loadScores() {
        // Loads only into an empty map, so a repeated call cannot overwrite scores already changed
        // in memory. A missing preference leaves the map empty.
        if (frecencyScores.isEmpty()) {
            String serializedScores = preferences.getString("PREF_GARLADOR_FRECENCY_SCORES", "");
            if (!serializedScores.isEmpty()) {
                Map<String, Long> map = serializer.fromJson(serializedScores, TYPE_TOKEN);
                frecencyScores.putAll(map);
            }
        }
    }

    void saveScores() {
        // The whole map is serialized on every call, and apply() writes the preference
        // asynchronously.
        String serializedScores = serializer.toJson(frecencyScores);
        preferences.edit()
                .putString("PREF_GARLADOR_FRECENCY_SCORES", serializedScores)
                .apply();
    }

    /**
     * Return the current list of share targets known to be installed on the system.
     *
     * @param allowAllApps whether we should return all apps or leave out the ones that only accept MP4s.
     * @param sortOrder A predefined default order (lowest index goes first).
     * @return a list of all apps known to accept at least some shares.
     */
    @NonNull
    List<CachedActivity> getShareTargets(boolean allowAllApps, @NonNull Map<String, Integer> sortOrder) {
        List<CachedActivity> targets = cache.toList();

        Iterator<CachedActivity> it = targets.iterator();
        while(it.hasNext()) {
            CachedActivity target = it.next();
            // For example, with allowAllApps false, a target whose media types equal 8 is removed.
            // Otherwise a sortOrder value of 0 removes the target, a value of 3 sets its sort
            // index to 3, and a key with no entry keeps the target unchanged.
            if (allowAllApps || !isMp4Only(target)) {
                // Override the default sort order.
                Integer sortIndex = sortOrder.get(target.getKey());
                if (sortIndex != null) {
                    if (sortIndex == 0) { // Completely remove the activity if it is mapped to zero.
                        it.remove();
                    } else {
                        target.setSortIndex(sortIndex);
                    }
                }
            } else {
                it.remove();
            }
        }

        return targets;
    }

    private static boolean isMp4Only(CachedActivity target) {
        // 8 is the value buildActivityMap() passes for results of the MP4 query.
        return target.getMediaTypes() == 8;
    }

    void refreshAsync() {
        refreshPackage(null);
    }

    /**
     * A null package name, as passed by refreshAsync(), asks for a full refresh.
     */
    void refreshPackage(@Nullable String packageName) {
        PackageRefresher refresher = refreshers.poll();
        if (refresher == null) {
            Diagnostics.logDebug("Package refresh already in progress, ignoring request");
        } else {
            refresher.setPackageName(packageName);
            handler.post(refresher);
        }
    }

    /**
     * Build a map of {@link CachedActivity} objects from the given response lists.
     *
     * @param gifActivities activities that support GIFs.
     * @param mp4Activities activities that support MP4s.
     * @param textActivities activities that support text.
     * @return a map of activity objects.
     */
    @NonNull
    Map<String, CachedActivity> buildActivityMap(@NonNull List<ResolveInfo> gifActivities, @NonNull List<ResolveInfo> mp4Activities, @NonNull List<ResolveInfo> textActivities) {
        // An activity returned by several queries gets a single entry, and addMediaType() is
        // called once per query. For example, an activity matching both GIF and text receives 4
        // and then 16.
        HashMap<String, CachedActivity> map = new HashMap<>();
        for (ResolveInfo info : gifActivities) {
            addActivity(map, info, 4);
        }
        for (ResolveInfo info : mp4Activities) {
            addActivity(map, info, 8);
        }
        for (ResolveInfo info : textActivities) {
            addActivity(map, info, 16);
        }
        return map;
    }

    private void addActivity(@NonNull Map<String, CachedActivity> activities, @NonNull ResolveInfo resolveInfo, int mediaType) {
        // Results that have no activityInfo are skipped.
        if (resolveInfo.activityInfo != null) {
            String key = CachedActivity.makeKey(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
            CachedActivity app = activities.get(key);

            // The label is loaded only when a key is first seen. Later matches just add their
            // media type.
            if (app == null) {
                app = new CachedActivity(
                        resolveInfo.activityInfo.name,
                        resolveInfo.loadLabel(packageManager),
                        resolveInfo.activityInfo.packageName,
                        resolveInfo.activityInfo.icon);

                activities.put(key, app);
            }

            app.addMediaType(mediaType);
        }
    }

    /**
     * Apply scores from a map to a list of known activities.
     *
     * @param activities a map of known activities.
     * @param scores a map of activities that have been launched, with a score for each one.
     */
    @NonNull
    static ActivitySnapshot applyScores(@NonNull Map<String, CachedActivity> activities, @NonNull Map<String, Long> scores) {
        // Scores for keys that are no longer installed are ignored here, but they stay in the
        // scores map.
        for (Map.Entry<String, Long> score : scores.entrySet()) {
            CachedActivity activity = activities.get(score.getKey());
            if (activity != null) {
                activity.setScore(score.getValue());
            }
        }

        return new ActivitySnapshot(activities);
    }

    final void refresh(){
        List<ResolveInfo> gifActivities = queryActivities(ShareMediaType.GIF);
        List<ResolveInfo> textActivities = queryActivities(ShareMediaType.TEXT);
        // Where MP4 is unsupported, an empty list is used, so no activity receives media type 8.
        List<ResolveInfo> mp4Activities = ShareMediaType.MP4.isSupported(context) ? queryActivities(ShareMediaType.MP4) : new ArrayList<ResolveInfo>();
        Map<String, CachedActivity> apps = buildActivityMap(gifActivities, mp4Activities, textActivities);
        // A single volatile write, so readers see either the old snapshot or the new complete one.
        this.cache = applyScores(apps, frecencyScores);
    }

    // Remove all apps from a package from the array.
    private void removePackage(@NonNull String packageName) {
        Map<String, CachedActivity> apps = cache.toMap();
        int removed = 0;
        Iterator<Map.Entry<String, CachedActivity>> it = apps.entrySet().iterator();
        // The trailing slash keeps package a.b from matching keys of package a.bc.
        String prefix = packageName + "/";
        while (it.hasNext()) {
            if (it.next().getKey().startsWith(prefix)) {
                it.remove();
                removed++;
            }
        }

        // The snapshot is replaced only when at least one activity was removed.
        if (removed < 1) {
            Diagnostics.logVerbose("No activities found in cache to remove for package %s", packageName);
        } else {
            cache = new ActivitySnapshot(apps);
        }
    }

    // Start a new incrementer.
    void incrementAsync(@NonNull String packageName, @NonNull String className) {
        FrecencyIncrementer incrementer = null;
        try {
            // Blocks the caller for up to two seconds waiting for a free incrementer. If none
            // frees up in time, the increment is dropped.
            incrementer = incrementers.poll(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Diagnostics.logVerbose("Unable to increment frecency for activity %s: Timed out while waiting for incrementers.", CachedActivity.makeKey(packageName, className));
            // Restores the interrupt flag that poll() cleared when it threw.
            Thread.currentThread().interrupt();
            return;
        }

        if (incrementer == null) {
            Diagnostics.logVerbose("Unable to increment frecency for activity %s: Timed out while waiting for incrementers.", CachedActivity.makeKey(packageName, className));
            return;
        }

        incrementer.setTarget(packageName, className);
        handler.post(incrementer);
    }

    // Increment the frecency score for this key.
    void increment(String packageName, String className) {
        String key = CachedActivity.makeKey(packageName, className);
        // Only activities in the current snapshot can be incremented. The score is changed on the
        // cached object itself.
        CachedActivity activity = cache.get(key);
        if (activity == null) {
            Diagnostics.logVerbose("No cached package found to increment frecency for key: %s", key);
            return;
        }
        activity.incrementScore();
        // Copying the score into the map persists it and lets the next refresh() reapply it to the
        // new snapshot.
        frecencyScores.put(key, activity.getScore());
        saveScores();
    }

    private List<ResolveInfo> queryActivities(@NonNull ShareMediaType mediaType) {
        return packageManager.queryIntentActivities(buildIntent(mediaType), 0);
    }

    private static Intent buildIntent(@NonNull ShareMediaType mediaType) {
        Intent tmpIntent = new Intent(Intent.ACTION_SEND);
        // Intent resolution matches on action and MIME type, not on extras, so these placeholder
        // extras do not affect which activities are found.
        tmpIntent.putExtra(Intent.EXTRA_TEXT, "Dummy text");
        tmpIntent.putExtra(Intent.EXTRA_STREAM, "Dummy stream");
        tmpIntent.setType(mediaType.getMimeType());
        return tmpIntent;
    }
}
