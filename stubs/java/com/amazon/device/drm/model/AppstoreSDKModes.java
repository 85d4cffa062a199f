// Stand-in for the Amazon Appstore SDK's AppstoreSDKModes.
package com.amazon.device.drm.model;

public enum AppstoreSDKModes {
    PRODUCTION, SANDBOX
}
