/*
 * Copies the given map at construction, so later changes to the caller's map do not reach the
 * snapshot. toList copies each activity before sorting. toMap and get hand out the snapshot's own
 * activity objects.
 */
package co.garlador.garlador;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An unchanging set of cached activities by key. Lists and maps handed out are new ones, so
 * callers may change them freely.
 */
final class ActivitySnapshot {
    private final Map<String, CachedActivity> activities;

    ActivitySnapshot(@NonNull Map<String, CachedActivity> activities) {
        this.activities = new HashMap<>(activities);
    }

    /** Copies of the activities, sorted; changing them does not touch the snapshot. */
    @NonNull
    List<CachedActivity> toList() {
        List<CachedActivity> list = new ArrayList<>(activities.size());
        for (CachedActivity activity : activities.values()) {
            list.add(new CachedActivity(activity));
        }
        // Sorted by CachedActivity.compareTo: sort-indexed entries first, then by score, then by
        // label.
        Collections.sort(list);
        return list;
    }

    @NonNull
    Map<String, CachedActivity> toMap() {
        return new HashMap<>(activities);
    }

    @Nullable
    CachedActivity get(String key) {
        return activities.get(key);
    }
}
