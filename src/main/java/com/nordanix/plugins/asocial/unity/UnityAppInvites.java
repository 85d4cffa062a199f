/*
 * Adapts AppInvites for Unity. init and show pass straight through. registerReceiver relays
 * activity results, which arrive as a local broadcast with the ON_ACTIVITY_RESULT action, to
 * AppInvites.onActivityResult. Both register and unregister look up LocalBroadcastManager from the
 * current activity, so one must exist.
 */
package com.nordanix.plugins.asocial.unity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.nordanix.plugins.asocial.ASocialPlatformEnvironment;
import com.nordanix.plugins.asocial.google.AppInvites;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnityAppInvites
{
	private final Logger mLog = LoggerFactory.getLogger(UnityAppInvites.class.getName());

	private final ASocialPlatformEnvironment mPlatformEnvironment;
	private final AppInvites mAppInvites;
	/**
	 * Null until registerReceiver runs; unregisterReceiver detaches this same instance.
	 */
	private BroadcastReceiver mReceiver;
	
	public UnityAppInvites(ASocialPlatformEnvironment platformEnvironment, AppInvites appInvites)
	{
		mPlatformEnvironment = platformEnvironment;
		mAppInvites = appInvites;
	}
	
	public void init()
	{
		mAppInvites.init();
	}
	
	public void show(String title, String message)
	{
		mAppInvites.show(title, message);
	}

	public void registerReceiver()
	{
		mLog.trace("registerReceiver()");
		
		mReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// Missing extras default to 0 for both codes and to null for the data intent.
				int requestCode = intent.getIntExtra("requestCode", 0);
				int resultCode = intent.getIntExtra("resultCode", 0);
				Intent data = intent.getParcelableExtra("data");
				
				mAppInvites.onActivityResult(requestCode, resultCode, data);
			}
		};

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.nordanix.plugins.aunityinstaller.ON_ACTIVITY_RESULT");

		LocalBroadcastManager.getInstance(mPlatformEnvironment.getCurrentActivity()).registerReceiver(mReceiver, filter);
	}
	
	public void unregisterReceiver()
	{
		mLog.trace("unregisterReceiver()");
		
		// Unregistering before any registration does nothing.
		if (mReceiver!=null)
		{
			LocalBroadcastManager.getInstance(mPlatformEnvironment.getCurrentActivity()).unregisterReceiver(mReceiver);
		}
	}
}
