/*
 * Receives the result of the Amazon DRM license check and only logs it at debug level: first the
 * raw status, then a fixed label for each recognised status.
 */
package csdk.gluiap.amazon;

import com.amazon.device.drm.LicensingListener;
import com.amazon.device.drm.model.LicenseResponse;

import csdk.gluiap.util.log.YLogger;
import csdk.gluiap.util.log.YLoggerFactory;

/**
 * Logs the result of the Amazon license verification; no further action is taken.
 */
public class LicenseVerificationCallback implements LicensingListener {
    private final YLogger mLog = YLoggerFactory.getLogger(getClass());
    private final String TAG = "LICENSE.COMMAND.RESPONSE";

    @Override
    public void onLicenseCommandResponse(LicenseResponse licenseResponse) {
        LicenseResponse.RequestStatus status = licenseResponse.getRequestStatus();
        mLog.d(TAG, "onLicenseCommandResponse: RequestStatus (" + status + ")");

        // No branch changes any state or throws, so a NOT_LICENSED or EXPIRED result has no effect
        // beyond the log. A status outside these six cases gets only the first log line.
        switch (status) {
            case LICENSED: {
                mLog.d(TAG, "onLicenseCommandResponse: LICENSED");
                break;
            }
            case NOT_LICENSED: {
                mLog.d(TAG, "onLicenseCommandResponse: NOT_LICENSED");
                break;
            }
            case ERROR_VERIFICATION: {
                mLog.d(TAG, "onLicenseCommandResponse: ERROR_VERIFICATION");
                break;
            }
            case ERROR_INVALID_LICENSING_KEYS: {
                mLog.d(TAG, "onLicenseCommandResponse: ERROR_INVALID_LICENSING_KEYS");
                break;
            }
            case EXPIRED: {
                mLog.d(TAG, "onLicenseCommandResponse: EXPIRED");
                break;
            }
            // UNKNOWN_ERROR is logged under the shorter label ERROR.
            case UNKNOWN_ERROR: {
                mLog.d(TAG, "onLicenseCommandResponse: ERROR");
                break;
            }
        }
    }
}
