package com.nordanix.plugins.gluanalytics;

/**
 * Container of custom properties.
 */
public class CustomProperties {
    /**
     * These are public mutable fields with no accessors, and both default to false.
     */
    public boolean usageSharing;
    public boolean internalTargetedAds;
}
