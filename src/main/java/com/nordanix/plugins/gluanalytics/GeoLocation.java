package com.nordanix.plugins.gluanalytics;

/**
 * Where the device is, as the geo service saw it.
 */
public class GeoLocation {
    public final String isoCountryCode;
    public final String ipAddress;

    public GeoLocation(String isoCountryCode, String ipAddress) {
        this.isoCountryCode = isoCountryCode;
        this.ipAddress = ipAddress;
    }
}
