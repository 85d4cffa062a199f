/*
 * Declares getters for the session, application name, environment, device and revenue identifiers,
 * and the custom property map.
 */
package com.nordanix.plugins.gluanalytics;

import java.util.Map;

/**
 * An interface for communicating with Analytics.
 */
public interface IAnalyticsParametersGetter {
    String getSessionIdentifier();
    String getAnalyticsApplicationName();
    String getAnalyticsEnvironment();
    String getAnalyticsDeviceIdentifier();
    String getRevenueIdentifier();
    Map<String, Object> getCustomProperties();
}
