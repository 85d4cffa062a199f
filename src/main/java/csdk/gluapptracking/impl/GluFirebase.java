/*
 * Turns revenue and custom events into named events with property maps and publishes them through
 * the internal callback's publishFirebaseEvent. Both revenue methods build a fresh map, add their
 * own fields first and then copy caller properties only for keys not already taken, before going
 * through logEvent. Every publish first checks the name against an exclusion list, so a listed
 * name, including "purchase" or "trackRevenue", is dropped. init must be called first, since
 * publishing uses the stored callback without a null check.
 */
package csdk.gluapptracking.impl;

import csdk.gluapptracking.IAppTrackingListener;
import csdk.gluapptracking.IGluAppTracking;
import csdk.gluapptracking.PrivacyStatus;
import csdk.gluapptracking.eventbus.IAppTrackingInternalCallback;
import csdk.gluapptracking.util.Common;
import csdk.gluapptracking.util.log.YLogger;
import csdk.gluapptracking.util.log.YLoggerFactory;
import csdk.gluapptracking.util.log.YLoggers;

import java.util.List;
import java.util.Map;

public class GluFirebase implements IGluAppTracking, IGluAppTrackingInternal {

	/**
	 * Entries must be non-null Strings, as excludeEvent casts each one and calls equals on it.
	 */
	private final List<Object> mEventExclusionList;
	private IAppTrackingInternalCallback mCallback;
	private final YLogger mLog = YLoggerFactory.getLogger(getClass());

	public GluFirebase(List<Object> eventExclusionList) {

		this.mEventExclusionList = eventExclusionList;
	}

	@Override
	public void init(IAppTrackingInternalCallback callback) {

		this.mCallback = callback;
	}

	@Override
	public void destroy() {

	}

	@Override
	public void trackRevenue(String currency, double price, Map<String, Object> properties) {

		YLoggers.method(mLog, currency, price, properties);

		// The "currency" and "value" keys are written first, so caller properties with those names
		// are skipped and cannot replace them.
		Map bundle = Common.createMap();

		bundle.put("currency", currency);
		bundle.put("value", price);

		if (properties != null) {

			for (String key : properties.keySet()) {
				if (!bundle.containsKey(key)) {
					bundle.put(key, properties.get(key));
				}
			}
		}

		// Published as "purchase"; an exclusion list containing "purchase" drops every call to
		// this method.
		logEvent("purchase", bundle);
	}

	@Override
	public void trackRevenueInUsd(String sku, double priceInUsd, Map<String, Object> properties) {

		YLoggers.method(mLog, sku, priceInUsd, properties);

		Map bundle = Common.createMap();

		bundle.put("price", priceInUsd);

		// Example: a null sku with priceInUsd 4.99 publishes "trackRevenue" with price=4.99 and
		// sku="anonymous".
		if (sku == null) {
			sku = "anonymous";
		}

		bundle.put("sku", sku);

		if (properties != null) {

			for (String key : properties.keySet()) {
				if (!bundle.containsKey(key)) {
					bundle.put(key, properties.get(key));
				}
			}
		}

		logEvent("trackRevenue", bundle);
	}

	@Override
	public void trackRevenue(String sku, String jsonData, Map<String, Object> properties) {
	}

	@Override
	public void internal_trackRevenue(String name, String currency, double price, double priceInUsd, Map<String, Object> properties) {

		// The currency and local price are dropped; only the name and the USD amount reach the
		// published event.
		trackRevenueInUsd(name, priceInUsd, properties);
	}

	@Override
	public void logEvent(String name) {

		if (excludeEvent(name)) {

			return;
		}

		YLoggers.method(mLog, name);

		// Publishes with a null property map, unlike the overload below.
		mCallback.publishFirebaseEvent(name, null);
	}

	@Override
	public void logEvent(String name, Map<String, Object> properties) {

		if (excludeEvent(name)) {

			return;
		}

		YLoggers.method(mLog, name, properties);

		mCallback.publishFirebaseEvent(name, properties);
	}

	private boolean excludeEvent(String name) {

		if (mEventExclusionList != null) {

			int size = mEventExclusionList.size();

			for (int i = 0; i < size; i++) {

				// Matching is exact and case-sensitive, one linear scan per published event.
				String eventName = (String) mEventExclusionList.get(i);

				if (eventName.equals(name)) {

					return true;
				}
			}
		}

		return false;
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
