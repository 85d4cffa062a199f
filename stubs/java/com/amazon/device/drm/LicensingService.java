// Stand-in for the Amazon Appstore SDK's DRM LicensingService: it always answers not licensed.
package com.amazon.device.drm;

import android.content.Context;

import com.amazon.device.drm.model.AppstoreSDKModes;
import com.amazon.device.drm.model.LicenseResponse;

public class LicensingService {

    public static void verifyLicense(Context context, final LicensingListener listener) {
        Thread thread = new Thread(() -> {
            System.out.println("Amazon DRM licence check: NOT_LICENSED");
            listener.onLicenseCommandResponse(new LicenseResponse(LicenseResponse.RequestStatus.NOT_LICENSED));
        }, "drm-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Fixed at PRODUCTION here; the SDK reports SANDBOX under App Tester.
     */
    public static String getAppstoreSDKMode() {
        return AppstoreSDKModes.PRODUCTION.toString();
    }
}
