// Stand-in for Amazon GameCircle's LeaderboardsClient: keeps every score submitted, with its time,
// for the process. A filter ranks each player's best score of its time span (the day, the week or
// all time); the player has no friends here, so FRIENDS_ALL_TIME holds the player alone. The
// overlay is an activity started on the game's activity.
package com.amazon.ags.api.leaderboards;

import android.app.Activity;
import android.content.Intent;

import com.amazon.ags.api.AGResponseHandle;
import com.amazon.ags.api.ErrorCode;
import com.amazon.ags.api.player.Player;
import com.amazon.ags.constants.LeaderboardFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LeaderboardsClient {
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    private static class Entry {
        final Player player;
        final long score;
        final long time;

        Entry(Player player, long score, long time) {
            this.player = player;
            this.score = score;
            this.time = time;
        }
    }

    private static final Map<String, List<Entry>> sEntries = new HashMap<>();

    private final Activity mActivity;
    private final Player mPlayer;

    public LeaderboardsClient(Activity activity, Player player) {
        mActivity = activity;
        mPlayer = player;
    }

    public AGResponseHandle<SubmitScoreResponse> submitScore(String leaderboardId, long score, Object... userData) {
        synchronized (sEntries) {
            if (!sEntries.containsKey(leaderboardId)) {
                sEntries.put(leaderboardId, new ArrayList<Entry>());
            }
            sEntries.get(leaderboardId).add(new Entry(mPlayer, score, System.currentTimeMillis()));
        }
        return new AGResponseHandle<>(new SubmitScoreResponse(ErrorCode.NONE));
    }

    public void showLeaderboardsOverlay(Object... userData) {
        mActivity.startActivity(new Intent("com.amazon.ags.SHOW_LEADERBOARDS"));
    }

    public AGResponseHandle<GetScoresResponse> getScores(String leaderboardId, LeaderboardFilter filter, Object... userData) {
        if (filter == null) {
            return new AGResponseHandle<>(new GetScoresResponse(ErrorCode.DATA_VALIDATION_ERROR, new ArrayList<Score>()));
        }
        return new AGResponseHandle<>(new GetScoresResponse(ErrorCode.NONE, rank(leaderboardId, filter)));
    }

    public AGResponseHandle<GetPlayerScoreResponse> getLocalPlayerScore(String leaderboardId, LeaderboardFilter filter, Object... userData) {
        if (filter != null) {
            for (Score score : rank(leaderboardId, filter)) {
                if (score.getPlayer().getPlayerId().equals(mPlayer.getPlayerId())) {
                    return new AGResponseHandle<>(new GetPlayerScoreResponse(ErrorCode.NONE, score));
                }
            }
        }
        return new AGResponseHandle<>(new GetPlayerScoreResponse(ErrorCode.DATA_VALIDATION_ERROR, null));
    }

    /** Each player's best score in the filter's span, best first, ranks from 1. */
    private List<Score> rank(String leaderboardId, LeaderboardFilter filter) {
        long now = System.currentTimeMillis();
        long since = filter == LeaderboardFilter.GLOBAL_DAY ? now - DAY_MS
                : filter == LeaderboardFilter.GLOBAL_WEEK ? now - 7 * DAY_MS : Long.MIN_VALUE;
        Map<String, Entry> best = new LinkedHashMap<>();
        synchronized (sEntries) {
            List<Entry> entries = sEntries.containsKey(leaderboardId) ? sEntries.get(leaderboardId) : new ArrayList<Entry>();
            for (Entry entry : entries) {
                boolean friend = filter != LeaderboardFilter.FRIENDS_ALL_TIME || entry.player.getPlayerId().equals(mPlayer.getPlayerId());
                Entry old = best.get(entry.player.getPlayerId());
                if (entry.time >= since && friend && (old == null || entry.score > old.score)) {
                    best.put(entry.player.getPlayerId(), entry);
                }
            }
        }
        List<Entry> sorted = new ArrayList<>(best.values());
        sorted.sort((a, b) -> Long.compare(b.score, a.score));
        List<Score> scores = new ArrayList<>();
        for (Entry entry : sorted) {
            scores.add(new Score(entry.score, scores.size() + 1, entry.player));
        }
        return scores;
    }
}
