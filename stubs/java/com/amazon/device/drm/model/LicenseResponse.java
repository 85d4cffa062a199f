// Stand-in for the Amazon Appstore SDK's DRM LicenseResponse.
package com.amazon.device.drm.model;

public class LicenseResponse {
    public enum RequestStatus {
        LICENSED, NOT_LICENSED, ERROR_VERIFICATION, ERROR_INVALID_LICENSING_KEYS, EXPIRED, UNKNOWN_ERROR
    }

    private final RequestStatus mRequestStatus;

    public LicenseResponse(RequestStatus requestStatus) {
        mRequestStatus = requestStatus;
    }

    public RequestStatus getRequestStatus() {
        return mRequestStatus;
    }
}
