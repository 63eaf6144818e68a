// Stand-in for Tumblr's remember (com.tumblr:remember), which no registry here serves: only what
// the app calls.
package com.tumblr.remember;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Typed key-value storage in the SharedPreferences file named at init. Writes are applied
 * asynchronously to disk but are visible to reads at once. A null string removes the key, so
 * later reads give the default.
 */
public final class Remember {
    private static SharedPreferences preferences;

    private Remember() {
    }

    public static synchronized void init(Context context, String sharedPrefsName) {
        preferences = context.getApplicationContext()
                .getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);
    }

    private static SharedPreferences prefs() {
        if (preferences == null) {
            throw new IllegalStateException("Remember.init(context, name) was not called");
        }
        return preferences;
    }

    public static void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static String getString(String key, String fallback) {
        return prefs().getString(key, fallback);
    }

    public static void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public static int getInt(String key, int fallback) {
        return prefs().getInt(key, fallback);
    }

    public static void putFloat(String key, float value) {
        prefs().edit().putFloat(key, value).apply();
    }

    public static float getFloat(String key, float fallback) {
        return prefs().getFloat(key, fallback);
    }
}
