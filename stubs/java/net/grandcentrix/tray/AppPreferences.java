/*
 * Unlike Tray's ContentProvider store, which all of an app's processes share, a put here may stay
 * unseen by another process that already loaded this file.
 */
package net.grandcentrix.tray;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Replacement of Tray's AppPreferences (not served), written for this project: the app's
 * preferences kept in a SharedPreferences file, each put written at once.
 */
public class AppPreferences {
    private final SharedPreferences preferences;

    public AppPreferences(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("tray_app_preferences", Context.MODE_PRIVATE);
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public boolean put(String key, String value) {
        return preferences.edit().putString(key, value).commit();
    }
}
