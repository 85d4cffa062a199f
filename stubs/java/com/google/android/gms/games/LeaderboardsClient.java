// Stand-in for Play Games' LeaderboardsClient: keeps the best score submitted to each leaderboard
// (PlayGames.scores).
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class LeaderboardsClient {
    LeaderboardsClient() {
    }

    public Task<Intent> getAllLeaderboardsIntent() {
        return Tasks.forResult(new Intent("com.google.android.gms.games.SHOW_LEADERBOARDS"));
    }

    public void submitScore(String leaderboardId, long score) {
        if (!PlayGames.sAuthenticated) {
            return;
        }
        synchronized (PlayGames.scores) {
            Long best = PlayGames.scores.get(leaderboardId);
            // The larger score always counts as best here, though a Play Games leaderboard can be
            // set to rank smaller scores higher.
            if (best == null || score > best) {
                PlayGames.scores.put(leaderboardId, score);
            }
        }
    }
}
