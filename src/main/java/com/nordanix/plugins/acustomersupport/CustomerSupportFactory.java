/*
 * Adapts the CSDK customer support object to the game's CustomerSupport interface. The factory
 * keeps the activity and the CSDK config; createCustomerSupport builds the CSDK object, wraps it
 * and registers the wrapper as its listener. Tags and user data are only stored until launch sends
 * them as metadata, just before the support screen is shown. Notification counts flow back through
 * the listener into a cached count and on to the game's callbacks.
 */
package com.nordanix.plugins.acustomersupport;

import android.app.Activity;

import csdk.glucustomersupport.GluCustomerSupportSessionEndedEvent;
import csdk.glucustomersupport.GluCustomerSupportSessionStartedEvent;
import csdk.glucustomersupport.GluFactory;
import csdk.glucustomersupport.IGluCustomerSupport;
import csdk.glucustomersupport.IGluCustomerSupportListener;
import csdk.glucustomersupport.NotificationCountEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Makes the game-side CustomerSupport on top of the CSDK customer support (GluFactory).
 */
public class CustomerSupportFactory
{
	/**
	 * Always yields the activity given to the constructor, in the Callable form the CSDK factory
	 * is handed.
	 */
	private final Callable<Activity> mActivity;
	private final Map<String, Object> mConfig;

	/**
	 * @param config CSDK config, <code>{"csdk":{"gluCustomerSupport":{...}}}</code>
	 */
	public CustomerSupportFactory(final Activity activity, Map<String, Object> config)
	{
		mActivity = new Callable<Activity>() {
			@Override
			public Activity call()
			{
				return activity;
			}
		};
		mConfig = config;
	}

	public CustomerSupport createCustomerSupport(CustomerSupport.Callbacks callbacks, Map<String, String> cloudDomains, boolean enableAppBlock, boolean testMode, Object unused)
	{
		GluCustomerSupport support = new GluCustomerSupport(new GluFactory().createCustomerSupport(mActivity, null, mConfig), callbacks);
		// Registering after construction routes the CSDK's notification-count events back to this
		// wrapper.
		support.mImpl.setListener(support);
		return support;
	}

	private static class GluCustomerSupport implements CustomerSupport, IGluCustomerSupportListener
	{
		private final IGluCustomerSupport mImpl;
		private final Callbacks mCallbacks;
		/**
		 * Volatile, so a count written by the listener is seen by a getNotificationCount call on
		 * any thread. It stays 0 until the first count arrives.
		 */
		private volatile int mCount;
		private List<Object> mTags;
		private Map<String, Object> mData;

		GluCustomerSupport(IGluCustomerSupport impl, Callbacks callbacks)
		{
			mImpl = impl;
			mCallbacks = callbacks;
		}

		@Override
		public void destroy()
		{
			mImpl.destroy();
		}

		@Override
		public int getNotificationCount()
		{
			return mCount;
		}

		@Override
		public void queryNotifications()
		{
			mImpl.queryNotificationCount();
		}

		@Override
		public void setExtraTags(List<String> tags)
		{
			// Copies the list, so later changes by the caller are not seen. A null list throws
			// NullPointerException.
			mTags = new ArrayList<Object>(tags);
		}

		@Override
		public void setUserData(Map<String, String> data)
		{
			mData = new HashMap<String, Object>(data);
		}

		@Override
		public void launch()
		{
			// Stored values are sent only here. A field whose setter was never called is passed as
			// null.
			mImpl.setMetadata(mData, mTags, null);
			mImpl.show("GCC_SHOW_TYPE_DEFAULT", null);
		}

		@Override
		public void pause()
		{
		}

		@Override
		public void resume()
		{
		}

		@Override
		public void setUserId(String id)
		{
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("GCC_LOGIN_INFO_USERID", id);
			mImpl.login(data);
		}

		@Override
		public void onQueryNotificationCount(NotificationCountEvent event)
		{
			// Caches the count before notifying, so a callback that calls getNotificationCount
			// already sees the new value.
			mCount = event.count;
			mCallbacks.onNotificationReceived(event.count);
		}

		@Override
		public void onHelpshiftSessionStarted(GluCustomerSupportSessionStartedEvent event)
		{
		}

		@Override
		public void onHelpshiftSessionEnded(GluCustomerSupportSessionEndedEvent event)
		{
		}
	}
}
