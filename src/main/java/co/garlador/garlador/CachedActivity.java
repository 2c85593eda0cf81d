/*
 * Describes one share target, keyed by "package/class", with a bitmask of the media it takes. Its
 * score and optional sort index together decide its place when a list of targets is sorted.
 */
package co.garlador.garlador;

import android.support.annotation.NonNull;

/**
 * One installed activity that accepts share intents, with the media types it accepts and its
 * launch score.
 */
class CachedActivity implements Comparable<CachedActivity> {
    private final String className;
    private final CharSequence label;
    private final String packageName;
    private final int icon;
    // Bits of the accepted media: 4 GIF, 8 MP4, 16 text.
    private int mediaTypes;
    /**
     * volatile, so a score set on one thread is read fresh on another.
     */
    private volatile long score;
    // 0 means no sort index is set.
    private int sortIndex;

    CachedActivity(String className, CharSequence label, String packageName, int icon) {
        this.className = className;
        this.label = label;
        this.packageName = packageName;
        this.icon = icon;
    }

    /** Copies every field of the given activity. */
    CachedActivity(@NonNull CachedActivity other) {
        this(other.className, other.label, other.packageName, other.icon);
        mediaTypes = other.mediaTypes;
        score = other.score;
        sortIndex = other.sortIndex;
    }

    static String makeKey(String packageName, String className) {
        // For example, "com.example.chat" and "com.example.chat.SendActivity" give
        // "com.example.chat/com.example.chat.SendActivity".
        return packageName + "/" + className;
    }

    String getKey() {
        return makeKey(packageName, className);
    }

    void addMediaType(int type) {
        // Bits only accumulate: adding 4 and then 16 gives 20, and nothing here clears a bit.
        mediaTypes |= type;
    }

    int getMediaTypes() {
        return mediaTypes;
    }

    long getScore() {
        return score;
    }

    void setScore(long score) {
        this.score = score;
    }

    void incrementScore() {
        score++;
    }

    void setSortIndex(int sortIndex) {
        this.sortIndex = sortIndex;
    }

    String getPackageName() {
        return packageName;
    }

    String getClassName() {
        return className;
    }

    CharSequence getLabel() {
        return label;
    }

    int getIcon() {
        return icon;
    }

    /**
     * Activities with a sort index come first, lowest index first; then the higher score; then the
     * label, ignoring case.
     */
    @Override
    public int compareTo(@NonNull CachedActivity other) {
        boolean indexed = sortIndex > 0;
        boolean otherIndexed = other.sortIndex > 0;
        // When only one of the two has an index, it sorts first. Index 3 comes before index 0
        // whatever the scores are.
        if (indexed != otherIndexed) {
            return indexed ? -1 : 1;
        }
        if (indexed && sortIndex != other.sortIndex) {
            return sortIndex < other.sortIndex ? -1 : 1;
        }
        if (score != other.score) {
            // The higher score comes first, so score 7 sorts before score 2.
            return score > other.score ? -1 : 1;
        }
        // This is the last tie-break, and a null label compares as the text "null".
        return String.valueOf(label).compareToIgnoreCase(String.valueOf(other.label));
    }
}
