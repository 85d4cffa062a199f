package com.nordanix.plugins.ajavatools;

/** The advertising id and whether the user opted out of interest-based ads. */
public class AdvertisingInfo
{
    public final String advertisingId;
    public final boolean userOptedOutFromAdvertising;

    public AdvertisingInfo(String advertisingId, boolean userOptedOutFromAdvertising)
    {
        this.advertisingId = advertisingId;
        this.userOptedOutFromAdvertising = userOptedOutFromAdvertising;
    }
}
