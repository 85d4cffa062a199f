// Stand-in for Google Play services' GoogleApiAvailability: the services stand-ins are always present.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    /** ConnectionResult.SUCCESS */
    public static final int SUCCESS = 0;

    private static final GoogleApiAvailability sInstance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return sInstance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return SUCCESS;
    }
}
