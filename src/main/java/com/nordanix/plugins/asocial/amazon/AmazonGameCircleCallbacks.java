/*
 * Receives the asynchronous results of the GameCircle glue calls: local player details,
 * achievement and leaderboard queries, score submission and progress updates, and whether the
 * games service became ready.
 */
package com.nordanix.plugins.asocial.amazon;

import com.nordanix.plugins.asocial.SocialUser;

public interface AmazonGameCircleCallbacks
{	
	public void onPlayerInfoRetrievalComplete(SocialUser user);
	
	public void onAchievementUnlockedComplete(boolean achievementUnlocked);
	public void onAchievementHiddenComplete(boolean achievementUnlocked);
	/**
	 * On a failed lookup the glue passes an empty ID, false and 0.0f; on success the flag is true
	 * and the float is the achievement's progress.
	 */
	public void onGetAchivementPercentileComplete(String achievementID, boolean achievementUnlocked, float percentileValue);
	public void onGetLBScoreComplete(String leaderboardID, long score);
	public void onGetLBRankComplete(String leaderboardID, long Rank);
	
	public void onMigrationDataRetrieved();
	public void onDataUploadedToCloud();
	public void onDataLoaded();
	public void onConflict(String conflictId, String serverData);

	/**
	 * The string is the leaderboard ID followed by "|true" or "|false", for example
	 * "lb_main|true".
	 */
	public void onSubmitScoreComplete(String leaderboard);
	/**
	 * Same format as onSubmitScoreComplete, with the achievement ID before the "|" suffix.
	 */
	public void onUpdateProgressComplete(String achievementId);
	public void onLeaderboardRetrievedSuccessfully(String category, String timespan, int count);
	public void onLeaderboardRetrievalFailed(String category, String reason);
	public void onAmazonGamesClientServiceReady(boolean success);
}
