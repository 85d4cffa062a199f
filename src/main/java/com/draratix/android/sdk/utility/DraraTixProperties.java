/*
 * Holds SDK-wide constant flags and the version, plus the API base URL; getBaseUrl returns the
 * built-in default until setApiBaseUrlForTest replaces it for all later callers.
 */
package com.draratix.android.sdk.utility;

public class DraraTixProperties {

    /**
     * Indicates whether this code is running unit tests.
     */
    public static final boolean isRunningUnitTests = false;

    public static final boolean isRunningAndroidTest = false;

    public static final String version = "154";

    public static final boolean debug = false;

    private static String apiBaseUrl = "https://marketplace-android-b154.adnetwork.example/";

    public static void setApiBaseUrlForTest(String baseUrl) {
        DraraTixProperties.apiBaseUrl = baseUrl;
    }

    public static String getBaseUrl() {
        return apiBaseUrl;
    }
}
