/*
 * Relays Amazon GameCircle results to Unity. Each callback sends a message to the GameObject named
 * at construction, using the callback's name as the Unity method and a string as the payload.
 * Multi-value payloads are joined with '|', booleans and numbers become their string form, and
 * events with no data send an empty string. The last player info received is kept so the getters
 * can return its name, ID and photo URL.
 */
package com.nordanix.plugins.asocial.unity;

import android.text.TextUtils;

import com.nordanix.plugins.asocial.SocialUser;
import com.nordanix.plugins.asocial.amazon.AmazonGameCircleCallbacks;
import com.unity3d.player.UnityPlayer;

public class UnityAmazonGameCircleCallbacks implements AmazonGameCircleCallbacks
{
	/**
	 * Name of the Unity GameObject that every UnitySendMessage targets.
	 */
	private final String mGameObject;
	/**
	 * Last player passed to onPlayerInfoRetrievalComplete; null until then, and kept even when
	 * that retrieval reported failure.
	 */
	private SocialUser mPlayer;
	
	public UnityAmazonGameCircleCallbacks(String gameObject)
	{
		mGameObject = gameObject;
	}
	
	@Override
	public void onAmazonGamesClientServiceReady(boolean success)
	{
		UnityPlayer.UnitySendMessage(mGameObject, "onAmazonGamesClientServiceReady", success + "");
	}
	
	@Override
	public void onPlayerInfoRetrievalComplete(SocialUser player)
	{
		mPlayer = player;
		// TextUtils.isEmpty treats a null profileId and an empty one alike; both report "failed".
		UnityPlayer.UnitySendMessage(mGameObject, "onPlayerInfoRetrievalComplete", TextUtils.isEmpty(player.profileId) ? "failed" : "success");
	}

	@Override
	public void onUpdateProgressComplete(String achievementId)
	{
		UnityPlayer.UnitySendMessage(mGameObject, "onUpdateProgressComplete", achievementId);
	}

	@Override
	public void onSubmitScoreComplete(String leaderboardId)
	{
		UnityPlayer.UnitySendMessage(mGameObject, "onSubmitScoreComplete", leaderboardId);
	}
	
	@Override
	public void onGetAchivementPercentileComplete(String achievementId, boolean success, float percentile)
	{
		// Only the percentile reaches Unity, e.g. 0.75f becomes "0.75".
		UnityPlayer.UnitySendMessage(mGameObject, "onGetAchivementPercentileComplete", percentile + "");
	}
	
	@Override
	public void onAchievementHiddenComplete(boolean success)
	{
		UnityPlayer.UnitySendMessage(mGameObject, "onAchievementHiddenComplete", success + "");
	}
	
	@Override
	public void onAchievementUnlockedComplete(boolean success)
	{
		UnityPlayer.UnitySendMessage(mGameObject, "onAchievementUnlockedComplete", success + "");
	}

	@Override
	public void onGetLBScoreComplete(String leaderboardId, long score)
	{
		// Payload is the ID and score joined by '|', e.g. leaderboard "lb1" with score 1200 gives
		// "lb1|1200".
		UnityPlayer.UnitySendMessage(mGameObject, "onGetLBScoreComplete", leaderboardId + "|" + score);
	}

	@Override
	public void onGetLBRankComplete(String leaderboardId, long rank)
	{
		UnityPlayer.UnitySendMessage(mGameObject, "onGetLBRankComplete", leaderboardId + "|" + rank);
	}

	@Override
	public void onMigrationDataRetrieved()
	{
		UnityPlayer.UnitySendMessage(mGameObject, "onMigrationDataRetrieved", "");
	}
	
	@Override
	public void onDataLoaded()
	{
		UnityPlayer.UnitySendMessage(mGameObject, "onDataLoaded", "");
	}
	
	@Override
	public void onDataUploadedToCloud()
	{
		UnityPlayer.UnitySendMessage(mGameObject, "onDataUploadedToCloud", "");
	}
	
	@Override
	public void onConflict(String usid, String cloudData)
	{
		// Only the cloud data is sent; usid is not part of the message.
		UnityPlayer.UnitySendMessage(mGameObject, "onConflict", cloudData);
	}
	
	@Override
	public void onLeaderboardRetrievalFailed(String leaderboardId, String leaderboardName)
	{
		UnityPlayer.UnitySendMessage(mGameObject, "onLeaderboardRetrievalFailed", leaderboardId + "|" + leaderboardName);
	}
	
	@Override
	public void onLeaderboardRetrievedSuccessfully(String leaderboardId, String leaderboardName, int score)
	{
		// Three fields joined by '|' in the order ID, name, score.
		UnityPlayer.UnitySendMessage(mGameObject, "onLeaderboardRetrievedSuccessfully", leaderboardId + "|" + leaderboardName + "|" + score);
	}

	public String getPlayerName()
	{
		// Each getter returns an empty string rather than null until player info has arrived.
		return mPlayer!=null ? mPlayer.displayName : "";
	}

	public String getPlayerId()
	{
		return mPlayer!=null ? mPlayer.profileId : "";
	}
	
	public String getPlayerPhotoUrl()
	{
		return mPlayer!=null ? mPlayer.profilePhotoUrl : "";
	}
}
