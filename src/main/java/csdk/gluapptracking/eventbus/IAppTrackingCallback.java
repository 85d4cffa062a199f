/*
 * Callbacks an app-tracking implementation uses to report initialization, attribution and
 * teardown.
 */
package csdk.gluapptracking.eventbus;

public interface IAppTrackingCallback {

    void onInit(String appTrackingDeviceIdentifier);

    void onAttributionReceived(String campaignName, String appTracking);

    void onDestroy();

}
