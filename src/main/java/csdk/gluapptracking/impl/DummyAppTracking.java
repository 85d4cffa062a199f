/*
 * Implements every tracking and internal method as a no-op, so it can stand in wherever a handler
 * is needed but nothing should be recorded or sent. Because it implements IGluAppTrackingInternal
 * as well, it passes the cast made when AppTrackingImpl.init hands the callback to its handlers.
 */
package csdk.gluapptracking.impl;

import csdk.gluapptracking.IAppTrackingListener;
import csdk.gluapptracking.IGluAppTracking;
import csdk.gluapptracking.PrivacyStatus;
import csdk.gluapptracking.eventbus.IAppTrackingInternalCallback;

import java.util.Map;

/**
 * Keeps no state at all: the callback given to init is dropped, and calls in any order, any number
 * of times, have no effect.
 */
public class DummyAppTracking implements IGluAppTracking, IGluAppTrackingInternal {

	@Override
	public void destroy() {
		
	}
	
	@Override
	public void init(IAppTrackingInternalCallback callback) {

	}

	@Override
	public void trackRevenue(String name, double price, Map<String, Object> properties) {

	}

	@Override
	public void trackRevenueInUsd(String name, double priceInUsd, Map<String, Object> properties) {

	}

	@Override
	public void trackRevenue(String sku, String jsonData, Map<String, Object> properties) {

	}

	@Override
	public void internal_trackRevenue(String name, String currency, double price, double priceInUsd, Map<String, Object> properties) {

	}

	@Override
	public void logEvent(String name) {

	}

	@Override
	public void logEvent(String name, Map<String, Object> properties) {
		
	}

	@Override
	public void onPause() {

	}

	@Override
	public void onResume() {

	}

	@Override
	public void onActivityPause() {

	}

	@Override
	public void onActivityResume() {

	}

	@Override
	public void setPushToken(String pushToken) {
		
	}

	@Override
	public void setGlobalProperty(String key, String value, boolean overwrite) {

	}

	@Override
	public void setCustomProperties(Map<String, Object> properties) {

	}

	@Override
	public void internal_SetRevID(String revId) {

	}

	@Override
	public void setAppTrackingListener(IAppTrackingListener listener) {

	}

	@Override
	public void internal_updatePrivacyStatus(PrivacyStatus status) {

	}

	@Override
	public void internal_logAdRevenueInUSD(double usd) {

	}

	@Override
	public void internal_SetUserID(String userId) {

	}

	@Override
	public void setUserID(String userId) {

	}
}
