// Stand-in for Amazon GameCircle's Score.
package com.amazon.ags.api.leaderboards;

import com.amazon.ags.api.player.Player;

public class Score {
    private final long mScoreValue;
    private final int mRank;
    private final Player mPlayer;

    Score(long scoreValue, int rank, Player player) {
        mScoreValue = scoreValue;
        mRank = rank;
        mPlayer = player;
    }

    public long getScoreValue() {
        return mScoreValue;
    }

    public int getRank() {
        return mRank;
    }

    public Player getPlayer() {
        return mPlayer;
    }
}
