/*
 * Reads long and String values from SharedPreferences even when the value was stored under another
 * type. When the typed getter throws ClassCastException, it falls back through the other getters.
 */
package com.config;

import android.content.SharedPreferences;

/**
 * Helper class used to read from SharedPreferences with type handling.
 */
public class PreferenceReader {

    /**
     * Tries long, then int (widened), then a string parsed as a long. A stored "42" returns 42,
     * while "4x2" returns defaultValue; a stored float, boolean or string set raises
     * ClassCastException naming the key.
     */
    public static long getLongSafe(SharedPreferences sharedPreferences, String propertyName, long defaultValue) {

        if (sharedPreferences == null || propertyName == null) {
            return defaultValue;
        }

        try {
            return sharedPreferences.getLong(propertyName, defaultValue);
        } catch (ClassCastException classCastException) {
            // Only a key that is present goes on to the other getters; otherwise the default is
            // returned.
            if (sharedPreferences.contains(propertyName)) {
                try {
                    return sharedPreferences.getInt(propertyName, (int) defaultValue);
                } catch (ClassCastException classCastException2) {
                    try {
                        return Long.parseLong(sharedPreferences.getString(propertyName, String.valueOf(defaultValue)));
                    } catch (NumberFormatException numberFormatException) {
                        return defaultValue;
                    } catch (ClassCastException classCastException3) {
                        throw new ClassCastException(String.format("Unsupported type for key=%s", propertyName));
                    }
                }
            } else {
                return defaultValue;
            }
        }
    }

    /**
     * Tries String, then int, long, float and boolean, turning the first that fits into text, so
     * an int 7 gives "7" and a boolean true gives "true". A string set, the one type left, raises
     * ClassCastException naming the key.
     */
    public static String getStringSafe(SharedPreferences sharedPreferences, String propertyName, String defaultValue) {
        if (sharedPreferences == null || propertyName == null) {
            return defaultValue;
        }
        try {
            return sharedPreferences.getString(propertyName, defaultValue);
        } catch (ClassCastException classCastException) {
            if (sharedPreferences.contains(propertyName)) {
                try {
                    return String.valueOf(sharedPreferences.getInt(propertyName, 0));
                } catch (ClassCastException classCastException2) {
                    try {
                        return String.valueOf(sharedPreferences.getLong(propertyName, 0));
                    } catch (ClassCastException classCastException3) {
                        try {
                            return String.valueOf(sharedPreferences.getFloat(propertyName, 0f));
                        } catch (ClassCastException classCastException4) {
                            try {
                                return String.valueOf(sharedPreferences.getBoolean(propertyName, false));
                            } catch (ClassCastException classCastException5) {
                                throw new ClassCastException(String.format("Unsupported type for key=%s", propertyName));
                            }
                        }
                    }
                }
            } else {
                return defaultValue;
            }
        }
    }
}
