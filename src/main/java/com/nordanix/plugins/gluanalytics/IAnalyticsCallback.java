package com.nordanix.plugins.gluanalytics;

/**
 * Callback interface for setting info from inside an analytics package.
 */
public interface IAnalyticsCallback {
    /**
     * Reports an outgoing request from inside an analytics package; all values arrive as strings.
     */
    void recordAnalyticsRequest(String packageName, String method, String file, String params, String url, String timestamp, String junk);
    /**
     * Delivers identifiers once a package has finished initialising.
     */
    void onInit(String appId, String deviceId, String sessionId, String sdk, String sdkUa, String configuredSiteDomain);

    void onDestroy();

    void setPushToken(String token);

    void onUpdateSessionId();

    /**
     * Receives both the old and new id so listeners can relate the two.
     */
    void onUserIdChanged(String oldUserId, String newUserId);

    /**
     * Called on whenever EA targeted advertising settings change.
     */
    void internalTargetedAdsChanged(boolean advertiserIdEnabled);
}
