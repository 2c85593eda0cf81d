/*
 * Reads and writes the shared preferences file that BitmapLoader provides; getIdentifier creates
 * the identifier on first use.
 */
package co.garlador.garlador;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The identity this install keeps: a random identifier sent with each request, next to the user
 * id the backend gave it. clear() forgets both.
 */
class LocalStorage {
    private final SharedPreferences preferences;

    LocalStorage(Context context) {
        preferences = BitmapLoader.getInstance(context).getPreferences();
    }

    synchronized String getIdentifier() {
        String identifier = preferences.getString("garlador-device-id", null);
        // Created once per stored value: the lock stops two threads from each making one, and
        // apply writes to disk in the background.
        if (identifier == null) {
            identifier = GarladorUtils.randomString(24);
            preferences.edit().putString("garlador-device-id", identifier).apply();
        }
        return identifier;
    }

    synchronized void clear() {
        // commit writes synchronously and clears the whole preferences file, so the next
        // getIdentifier makes a new identifier.
        preferences.edit().clear().commit();
    }
}
