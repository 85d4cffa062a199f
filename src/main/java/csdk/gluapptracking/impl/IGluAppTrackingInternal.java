package csdk.gluapptracking.impl;

import csdk.gluapptracking.eventbus.IAppTrackingInternalCallback;

/**
 * Internal side of an app-tracking handler: AppTrackingImpl hands each handler the callback that
 * reaches central services.
 */
public interface IGluAppTrackingInternal {
    void init(IAppTrackingInternalCallback callback);
}
