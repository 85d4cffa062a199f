/*
 * Counts how many times each error code is reported. collectError increments the tallies in a
 * concurrent map, getCollectedErrors copies them out as strings, and resetErrors empties the map.
 */
package com.singular.sdk.internal;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

class ErrorReporter {

    private static final SingularLog logger = SingularLog.getLogger(ErrorReporter.class.getSimpleName());

    private final ConcurrentHashMap<String, Integer> errorsDictionary = new ConcurrentHashMap<>();

    void collectError(String errorCode) {
        try {
            synchronized (errorsDictionary) {
                // A code seen for the first time is stored as 1, and a code already at 2 becomes
                // 3.
                Integer currentValue = 1;
                // The read and the put are separate steps, so they run under one lock to keep two
                // threads collecting the same code at once from losing an increment.
                if (errorsDictionary.containsKey(errorCode)) {
                    currentValue = errorsDictionary.get(errorCode);
                    if (currentValue != null) currentValue = (currentValue + 1);
                }
                errorsDictionary.put(errorCode, currentValue);
            }
        } catch (Throwable t) {
            // Any failure is logged at debug level and swallowed, so reporting an error never
            // throws to the caller.
            logger.debug("reportError failed");
        }
    }

    void resetErrors() {
        try {
            errorsDictionary.clear();
        } catch (Throwable t) {
            logger.debug("resetErrors failed");
        }
    }

    /**
     * Returns a new map with each count as a decimal string, so a count of 3 becomes "3". The map
     * is empty when nothing was collected, and it holds only the entries copied before any
     * failure.
     */
    HashMap<String, String> getCollectedErrors() {
        HashMap<String, String> result = new HashMap<>();
        try {
            if (!errorsDictionary.isEmpty()) {
                for (String key : errorsDictionary.keySet()) {
                    if (errorsDictionary.containsKey(key)) {
                        String value = errorsDictionary.get(key).toString();
                        if (!Utils.isEmptyOrNull(value)) result.put(key, value);
                    }
                }
            }
        } catch (Throwable t) {
            logger.debug("getCollectedErrors failed");
        }
        return result;
    }
}
