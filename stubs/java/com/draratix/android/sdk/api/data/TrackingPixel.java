// Stand-in for the DraraTix SDK's tracking pixel: the event name, its URL and, for progress events, the offset.
package com.draratix.android.sdk.api.data;

public class TrackingPixel {
    public String name;
    public String url;
    public Integer offset;
}
