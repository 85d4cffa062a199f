/*
 * Relays Facebook results to a Unity GameObject through UnitySendMessage. Post-feed outcomes share
 * one Unity method and request outcomes share another, told apart by the payload: "success",
 * "cancelled", or "failed|" followed by the exception text. List payloads are flattened to
 * strings: the friends JSON is sent with its paging cursor, and invited IDs are joined by commas.
 */
package com.nordanix.plugins.asocial.unity;

import com.nordanix.plugins.asocial.facebook.FacebookCallbacks;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;

public class UnityFacebookCallbacks implements FacebookCallbacks
{
	private final String mGameObject;

	public UnityFacebookCallbacks(String gameObject)
	{
		mGameObject = gameObject;
	}
	
	@Override
	public void onFriendsListRetrieved(JSONArray friends, String pagingCursor)
	{
		// Payload is the JSON array text, then '|', then the cursor; string concatenation turns a
		// null cursor into "null".
		UnityPlayer.UnitySendMessage(mGameObject, "onFriendsListRetrieved", friends.toString() + "|" + pagingCursor);
	}

	@Override
	public void onUserInfoRetrievalSuccess()
	{
		UnityPlayer.UnitySendMessage(mGameObject, "onUserInfoRetrievalSuccess", "");
	}
	
	@Override
	public void onUserInfoRetrievalFailed(String error)
	{
		UnityPlayer.UnitySendMessage(mGameObject, "onUserInfoRetrievalFailed", error);
	}

	// -------------------------------------------------------------------------
	// FACEBOOK DIALOG
	// -------------------------------------------------------------------------
	
	@Override
	public void onFacebookPostFeedComplete(String post_id)
	{
		// Uses the same Unity method as the cancelled and failed cases, e.g. post ID "123_456"
		// gives "success|123_456".
		UnityPlayer.UnitySendMessage(mGameObject, "onFacebookPostFeedComplete", "success|" + post_id);
	}
	
	@Override
	public void onFacebookPostFeedCancelled()
	{
		UnityPlayer.UnitySendMessage(mGameObject, "onFacebookPostFeedComplete", "cancelled");
	}
	
	@Override
	public void onFacebookPostFeedFailed(Exception e)
	{
		// e.toString() gives the exception class name followed by its message, if there is one.
		UnityPlayer.UnitySendMessage(mGameObject, "onFacebookPostFeedComplete", "failed|" + e.toString());
	}
	
	@Override
	public void onFacebookRequestComplete()
	{
		// Success carries no post ID here, unlike the post-feed case.
		UnityPlayer.UnitySendMessage(mGameObject, "onFacebookRequestComplete", "success");
	}

	@Override
	public void onFacebookRequestCancelled()
	{
		UnityPlayer.UnitySendMessage(mGameObject, "onFacebookRequestComplete", "cancelled");
	}

	@Override
	public void onFacebookRequestFailed(Exception e)
	{
		UnityPlayer.UnitySendMessage(mGameObject, "onFacebookRequestComplete", "failed|" + e.toString());
	}

	// -------------------------------------------------------------------------
	// FACEBOOK LOGIN
	// -------------------------------------------------------------------------
	
	@Override
	public void onFacebookLoginComplete(String status)
	{
		UnityPlayer.UnitySendMessage(mGameObject, "onFacebookLoginComplete", status);
	}
	
	// -------------------------------------------------------------------------
	// FACEBOOK GAME REQUESTS
	// -------------------------------------------------------------------------
	
	@Override
	public void onInvitedFriendList(String[] invitedFriendIds)
	{
		// Same comma join as for invites: {"1","2"} becomes "1,2", and an empty array sends "".
		StringBuilder sb = new StringBuilder();
		for (String id : invitedFriendIds)
		{
			if (sb.length()>0)
			{
				sb.append(',');
			}
			sb.append(id);
		}
		
		UnityPlayer.UnitySendMessage(mGameObject, "onInvitedFriendList", sb.toString());
	}
}
