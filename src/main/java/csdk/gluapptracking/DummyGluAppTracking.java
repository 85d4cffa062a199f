/*
 * Implements IGluAppTracking with methods that do nothing, so callers can run without a tracking
 * backend.
 */
package csdk.gluapptracking;

/** A no-op implementation of {@link IGluAppTracking} */
public class DummyGluAppTracking implements IGluAppTracking {

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public String getAppTrackingDeviceID() {
        // Empty rather than null, like GluAdjust when no device ID is known.
        return "";
    }

    @Override
    public void trackRevenueInUsd(double price) {
    }

    @Override
    public void logEvent(String eventName) {
    }

    @Override
    public void destroy() {
    }
}
