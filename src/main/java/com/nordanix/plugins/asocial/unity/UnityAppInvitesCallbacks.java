/*
 * Forwards App Invites outcomes to a Unity GameObject through UnitySendMessage, flattening the
 * invited IDs into one comma-separated string.
 */
package com.nordanix.plugins.asocial.unity;

import com.nordanix.plugins.asocial.AppInvitesCallbacks;
import com.unity3d.player.UnityPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnityAppInvitesCallbacks implements AppInvitesCallbacks
{
	private final Logger mLog = LoggerFactory.getLogger(UnityAppInvitesCallbacks.class.getName());
	
	private final String gameObject;
	
	public UnityAppInvitesCallbacks(String gameObject)
	{
		this.gameObject = gameObject;
	}

	@Override
	public void onInviteSuccess(String[] invitedIds)
	{
		mLog.trace("onInviteSuccess()");
		
		StringBuilder sb = new StringBuilder();
		// A comma goes before every ID except the first, e.g. {"a","b","c"} gives "a,b,c", and an
		// empty array sends "".
		for (String id : invitedIds)
		{
			if (sb.length()>0)
			{
				sb.append(',');
			}
			sb.append(id);
		}
		
		UnityPlayer.UnitySendMessage(gameObject, "onInviteSuccess", sb.toString());
	}

	@Override
	public void onInviteReceived(String referrer)
	{
		mLog.trace("onInviteReceived({})", referrer);
		UnityPlayer.UnitySendMessage(gameObject, "onInviteReceived", referrer);
	}
}
