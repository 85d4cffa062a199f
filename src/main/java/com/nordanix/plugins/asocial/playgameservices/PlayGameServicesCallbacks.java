/*
 * Events the Play Game Services side reports to the game: connection, achievements, quests,
 * leaderboard scores, cloud saves and gamer stats. Each cloud event carries two integer status
 * values. Most also carry the saved bytes, while a conflict carries descriptions of the resolved
 * and local versions instead.
 */
package com.nordanix.plugins.asocial.playgameservices;

public interface PlayGameServicesCallbacks {
    void onConnectedToPGS();
    void onConnectionFailedToPGS();
    void onAchievementsRetrievalComplete();

    void onQuestCompleted(String questId, String questName, String questDescription, String questReward);
    void onQuestRewardClaimed();
    void onQuestRewardPreviouslyClaimed();
    void onQuestsLoaded(int statusCode);
    void onPlayerLeaderboardScoreRetrieved(String leaderboard, long score);

    void onCloudLoadSuccess(int playGameServicesStat, int googleDocsStat, byte[] data);
    void onCloudLoadNetworkError(int playGameServicesStat, int localDocsStat, byte[] data);
    void onCloudReconnectRequired(int playGameServicesStat, int localDocsStat, byte[] data);
    void onCloudConflict(int playGameServicesStat, int remoteDocsStat, String resolvedVersionMetaData, String localVersionMetaData);
    void onCloudLoadSuccessPostConflictResolution(int playGameServicesStat, int localDocsStat, byte[] data);
    void onCloudPushSuccess(int playGameServicesStat, int localDocsStat, byte[] data);

    void onGamerStatsLoaded(GamerStats gamerStats);
    void onGamerStatsLoadFailed(Throwable error);
}
