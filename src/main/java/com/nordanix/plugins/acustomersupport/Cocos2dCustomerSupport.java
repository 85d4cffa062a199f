/*
 * Wraps a CustomerSupport built by the given factory, collecting tags and user data locally and
 * handing them over only when launch is called. Pause, resume and destroy are forwarded; stop,
 * activity results and notifications do nothing. Reading the notification count also starts a
 * fresh query.
 */
package com.nordanix.plugins.acustomersupport;

import android.app.Activity;
import android.content.Intent;

import com.nordanix.plugins.Plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Cocos2dCustomerSupport implements CustomerSupport.Callbacks, Plugin 
{
	private final int READ_EXTERNAL_STORAGE_PERMISSION = 100;
	private final CustomerSupport mImpl;
	
	private static Cocos2dCustomerSupport m_instance = null;
		
	private Map<String, String> mData;
	private ArrayList<String> mTags;
	
	public Cocos2dCustomerSupport(CustomerSupportFactory factory, Map<String, String> cloudDomains, boolean enableAppBlock, boolean testMode)
	{		
		// This object is passed as the callbacks.
		mImpl = factory.createCustomerSupport(this, cloudDomains, enableAppBlock, testMode, null);
		mData = new HashMap<String, String>();
		mTags = new ArrayList<String>();
	}
	
	public void addTag(String tag)
	{
		// Duplicate tags are dropped while insertion order is kept.
		if (mTags.indexOf(tag) == -1)
		{
			mTags.add(tag);
		}
	}
	
	public void addUserData(String key, String value)
	{
		// Either way the map ends with the latest value for the key.
		if (mData.containsKey(key))
		{
			String curValue = mData.get(key);
			if (!curValue.equals(value))
			{
				mData.put(key, value);
			}
		}
		else
		{
			mData.put(key, value);
		}
	}

	@Override
	public void onNotificationReceived(int notificationCount) 
	{
	}
	
	@Override
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
	{
	}

	@Override
	public void destroy()
	{
		mImpl.destroy();
	}
	
	public int getNotificationCount()
	{
		// The count is read before the query, so a refreshed value shows only on the next call.
		int count = mImpl.getNotificationCount();
		mImpl.queryNotifications();
		
		return count;
	}

	public void launch()
	{
		// An empty tag list is not passed on, while user data is always set, even when empty.
		if (mTags.size() != 0)
		{
			mImpl.setExtraTags(mTags);
		}
		
		mImpl.setUserData(mData);
		mImpl.launch();
	}

	@Override
	public void onPause()
	{
		mImpl.pause();
	}

	@Override
	public void onResume()
	{
		mImpl.resume();
	}

	@Override
	public void onStop()
	{
	}

	public void setUserId(String id)
	{
		mImpl.setUserId(id);
	}
}
