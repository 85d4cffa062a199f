package csdk.gluapptracking.impl;

import csdk.gluapptracking.eventbus.IAppTrackingInternalCallback;

/**
 * Forwards the push token to central services; every other call is ignored.
 */
public class GluForwardPushToken extends DummyAppTracking {

	private IAppTrackingInternalCallback mCallback;

	@Override
	public void init(IAppTrackingInternalCallback callback) {

		this.mCallback = callback;
	}

	@Override
	public void setPushToken(String pushToken) {

		mCallback.publishPushToken(pushToken);
	}
}
