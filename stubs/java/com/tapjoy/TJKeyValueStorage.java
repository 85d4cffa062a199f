// Stand-in for the Tapjoy SDK's key-value storage: a named SharedPreferences file.
package com.tapjoy;

import android.content.Context;
import android.content.SharedPreferences;

public class TJKeyValueStorage {
    private final SharedPreferences prefs;

    public TJKeyValueStorage(Context context, String name) {
        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public boolean contains(String key) {
        return prefs.contains(key);
    }

    /** The class of the stored value (Boolean, Integer, String ...), or null when there is none. */
    public Class<?> getValueType(String key) {
        Object value = prefs.getAll().get(key);
        return value == null ? null : value.getClass();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    public String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public void setValue(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public void setValue(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public void remove(String key) {
        prefs.edit().remove(key).apply();
    }
}
