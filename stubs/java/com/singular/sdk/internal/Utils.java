// Stand-in for the Singular SDK's internal utilities.
package com.singular.sdk.internal;

public class Utils {
    public static boolean isEmptyOrNull(String value) {
        return value == null || value.isEmpty();
    }
}
