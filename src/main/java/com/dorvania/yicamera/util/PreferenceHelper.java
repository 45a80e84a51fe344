/*
 * Wraps a single SharedPreferences file behind a static instance. init picks the file by number,
 * and every getter and putter goes through that instance, with fixed defaults of "", false, 0 and
 * 0L. Writes use apply, so they update memory at once and reach disk in the background. Calling
 * init again replaces the instance, and getInstance then hands out the new file.
 */
package com.dorvania.yicamera.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's key-value settings in one SharedPreferences file. init must run first (AntsApplication
 * does it before anything reads a setting). Missing strings read as "".
 */
public class PreferenceHelper {
    private static PreferenceHelper instance;
    private final SharedPreferences preferences;

    private PreferenceHelper(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    /** Opens settings file number {@code fileNumber} of the app. */
    public static void init(Context context, int fileNumber) {
        // File number 2, for example, opens "yicamera_settings_2", which is private to the app.
        instance = new PreferenceHelper(context.getSharedPreferences("yicamera_settings_" + fileNumber, Context.MODE_PRIVATE));
    }

    public static PreferenceHelper getInstance() {
        // Null until init has run.
        return instance;
    }

    public String getString(String key) {
        return getString(key, "");
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public String readString(String key) {
        return getString(key);
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    public int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    public long getLong(String key) {
        return getLong(key, 0L);
    }

    public long getLong(String key, long defValue) {
        return preferences.getLong(key, defValue);
    }

    public void putString(String key, String value) {
        // Each put opens its own editor, so several puts are separate writes rather than one
        // batch.
        preferences.edit().putString(key, value).apply();
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    /** Stores the value under its own type; any other object is stored as its text. */
    public void put(String key, Object value) {
        // Boolean, Integer and Long keep their types, so the matching getters can read them back;
        // a Double or a Float falls through to the string branch and must be read with getString.
        if (value instanceof Boolean) {
            putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            putLong(key, (Long) value);
        } else {
            putString(key, value == null ? null : value.toString());
        }
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }
}
