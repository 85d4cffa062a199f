/*
 * Fans each tracking call out to every handler in mHandlers, so callers talk to one object while
 * each handler does the real work. init must run before lifecycle events are delivered: it passes
 * the internal callback to each handler and registers lifecycle listeners that turn application
 * and activity resume or pause into the matching forwarding calls. setCustomProperties can also
 * derive a PrivacyStatus from four custom keys and hand it to a separate list of privacy update
 * handlers. destroy shuts down the handlers, the callback and the lifecycle listeners, and empties
 * the handler map.
 */
package csdk.gluapptracking.impl;

import android.app.Activity;
import android.text.TextUtils;

import csdk.gluapptracking.IAppTrackingListener;
import csdk.gluapptracking.IGluAppTracking;
import csdk.gluapptracking.PrivacyStatus;
import csdk.gluapptracking.eventbus.IAppTrackingInternalCallback;
import csdk.gluapptracking.util.Common;
import csdk.gluapptracking.util.ConfigUtil;
import csdk.gluapptracking.util.GluActivityLifecycleCallbacks;
import csdk.gluapptracking.util.IAction1;
import csdk.gluapptracking.util.IAction2;

import java.util.List;
import java.util.Map;

public class AppTrackingImpl implements IGluAppTracking {
	/**
	 * Holds a copy of the entries passed to the constructor, so later changes to the caller's map
	 * are not seen here; once destroy clears it, every forwarding method loops over nothing.
	 */
	private final Map<String, IGluAppTracking> mHandlers = Common.createMap();

	/**
	 * Stored as the caller's list, not copied; it receives each PrivacyStatus from
	 * internal_updatePrivacyStatus, and null entries in it are skipped.
	 */
	private final List<IAction1<PrivacyStatus>> mPrivacyStatusUpdateHandlers;
	private final boolean mDisableCustomPrivacyFlags;

	private Activity mActivity;
	private GluActivityLifecycleCallbacks mActivityLifeCycleCallbacks;
	private IAppTrackingInternalCallback mCallback;

	public AppTrackingImpl(Activity activity, Map<String, IGluAppTracking> handlers, List<IAction1<PrivacyStatus>> privacyStatusUpdateHandlers, boolean disableCustomPrivacyFlags) {

		this.mHandlers.putAll(handlers);

		this.mPrivacyStatusUpdateHandlers = privacyStatusUpdateHandlers;

		this.mActivity = activity;

		this.mDisableCustomPrivacyFlags =disableCustomPrivacyFlags;
	}

	/**
	 * Every handler must also implement IGluAppTrackingInternal because it is cast before being
	 * given the callback; a handler that does not throws ClassCastException here.
	 */
	public void init(IAppTrackingInternalCallback callback) {

		for (IGluAppTracking h : mHandlers.values()) {
			((IGluAppTrackingInternal) h).init(callback);
		}

		this.mCallback = callback;

		// Lifecycle callbacks are created only in init, so destroy called before init has no
		// mActivityLifeCycleCallbacks to remove.
		mActivityLifeCycleCallbacks = new GluActivityLifecycleCallbacks(mActivity, new IAction2<String, Activity>() {
			@Override
			public void apply(String eventName, Activity activity) {
				// Application-wide resume and pause reach the handlers for any activity, while the
				// activity events below are forwarded only for the activity given to the
				// constructor.
				if ("onApplicationResumed".equals(eventName)) {

					onResume();

				} else if ("onApplicationPaused".equals(eventName)) {

					onPause();

				} else if ("onActivityResumed".equals(eventName)) {

					// mActivity is set to null by destroy, so activity events that arrive
					// afterwards are ignored.
					if (mActivity != null && mActivity.equals(activity)) {
						onActivityResume();
					}

				} else if ("onActivityPaused".equals(eventName)) {

					if (mActivity != null && mActivity.equals(activity)) {
						onActivityPause();
					}

				}
			}
		});
	}

	@Override
	public void destroy() {

		for (IGluAppTracking h : mHandlers.values()) {
			h.destroy();
		}

		// Clearing after the loop means each handler receives destroy once and no later forwarding
		// call reaches it.
		mHandlers.clear();

		// mCallback is still null if init never ran.
		if (mCallback != null) {
			mCallback.onDestroy();
		}

		if (mActivityLifeCycleCallbacks != null) {
			mActivityLifeCycleCallbacks.destroy();
		}

		mActivityLifeCycleCallbacks = null;
		mActivity = null;
	}

	@Override
	public void trackRevenue(String name, double price, Map<String, Object> properties) {

		for (IGluAppTracking h : mHandlers.values()) {
			h.trackRevenue(name, price, properties);
		}
	}

	@Override
	public void trackRevenueInUsd(String name, double priceInUsd, Map<String, Object> properties) {

		for (IGluAppTracking h : mHandlers.values()) {
			h.trackRevenueInUsd(name, priceInUsd, properties);
		}
	}

	@Override
	public void trackRevenue(String sku, String jsonData, Map<String, Object> properties) {

		for (IGluAppTracking h : mHandlers.values()) {
			h.trackRevenue(sku, jsonData, properties);
		}
	}

	@Override
	public void internal_trackRevenue(String name, String currency, double price, double priceInUsd, Map<String, Object> properties) {

		for (IGluAppTracking h : mHandlers.values()) {
			h.internal_trackRevenue(name, currency, price, priceInUsd, properties);
		}
	}

	@Override
	public void logEvent(String name) {

		for (IGluAppTracking h : mHandlers.values()) {
			h.logEvent(name);
		}
	}

	@Override
	public void logEvent(String name, Map<String, Object> properties) {

		for (IGluAppTracking h : mHandlers.values()) {
			h.logEvent(name, properties);
		}
	}

	@Override
	public void onPause() {

		for (IGluAppTracking h : mHandlers.values()) {
			h.onPause();
		}
	}

	@Override
	public void onResume() {

		for (IGluAppTracking h : mHandlers.values()) {
			h.onResume();
		}
	}

	@Override
	public void onActivityPause() {

		for (IGluAppTracking h : mHandlers.values()) {
			h.onActivityPause();
		}
	}

	@Override
	public void onActivityResume() {

		for (IGluAppTracking h : mHandlers.values()) {
			h.onActivityResume();
		}
	}

	@Override
	public void setPushToken(String pushToken) {

		for (IGluAppTracking h : mHandlers.values()) {
			h.setPushToken(pushToken);
		}
	}

	@Override
	public void setGlobalProperty(String key, String value, boolean overwrite) {

		// Null or empty keys stop here, so no handler ever sees them.
		if (TextUtils.isEmpty(key)) {
			return;
		}

		for (IGluAppTracking h : mHandlers.values()) {
			h.setGlobalProperty(key, value, overwrite);
		}
	}

	@Override
	public void setCustomProperties(Map<String, Object> properties) {

		for (IGluAppTracking h : mHandlers.values()) {
			h.setCustomProperties(properties);
		}

		// With the flag set, handlers still receive the properties but no privacy status is
		// derived from them.
		if (mDisableCustomPrivacyFlags) {
			return;
		}

		// get custom privacy status; if any flag is missing, we can not get custom privacy.
		String gdprApplies = "gdprApplies";
		String underAgeUser = "underAgeUser";
		String teen = "teen";
		String eaTargetedMarketing = "eaTargetedMarketing";

		String[] triggers = new String[]{gdprApplies, underAgeUser, teen, eaTargetedMarketing};
		int size = triggers.length;
		for (int i = 0; i < size; i++) {
			String key = triggers[i];
			if (!properties.containsKey(key)) {
				return;
			}
		}
		// Each flag is read with false as the default passed to getBoolean. Example:
		// gdprApplies=true, underAgeUser=false, teen=false, eaTargetedMarketing=true gives
		// PrivacyStatus(true, false, false, true), while leaving out teen returns early above with
		// no status update.
		Boolean gdprAppliesValue = ConfigUtil.getBoolean(properties, gdprApplies, false);
		Boolean underAgeUserValue = ConfigUtil.getBoolean(properties, underAgeUser, false);
		Boolean teenValue = ConfigUtil.getBoolean(properties, teen, false);
		Boolean eaTargetedMarketingValue = ConfigUtil.getBoolean(properties, eaTargetedMarketing, false);
		PrivacyStatus ps = new PrivacyStatus(gdprAppliesValue, underAgeUserValue, teenValue, eaTargetedMarketingValue);
		// The derived status goes to the privacy update handlers only, not to mHandlers.
		internal_updatePrivacyStatus(ps);
	}

	@Override
	public void internal_SetRevID(String revId) {

		for (IGluAppTracking h : mHandlers.values()) {
			h.internal_SetRevID(revId);
		}
	}

	@Override
	public void setAppTrackingListener(IAppTrackingListener listener) {

		for (IGluAppTracking h : mHandlers.values()) {
			h.setAppTrackingListener(listener);
		}
	}

	@Override
	public void internal_updatePrivacyStatus(PrivacyStatus status) {

		// Handlers run in list order, each getting the same status object.
		for (IAction1<PrivacyStatus> h : mPrivacyStatusUpdateHandlers) {
			if (h != null) {
				h.apply(status);
			}
		}
	}

	@Override
	public void internal_logAdRevenueInUSD(double usd) {

		for (IGluAppTracking h : mHandlers.values()) {
			h.internal_logAdRevenueInUSD(usd);
		}
	}

	@Override
	public void internal_SetUserID(String userId) {

		for (IGluAppTracking h : mHandlers.values()) {
			h.internal_SetUserID(userId);
		}
	}

	@Override
	public void setUserID(String userId) {

		for (IGluAppTracking h : mHandlers.values()) {
			h.setUserID(userId);
		}
	}
}
