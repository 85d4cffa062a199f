/*
 * Holds a score with its rank and player in final package-private fields, readable only by code in
 * this package.
 */
package com.nordanix.plugins.asocial.amazon;

/**
 * One score of a retrieved leaderboard.
 */
class LeaderboadData
{
	final long mScore;
	final int mRank;
	final String mPlayerName;
	final String mPlayerId;

	LeaderboadData(long score, int rank, String playerName, String playerId)
	{
		mScore = score;
		mRank = rank;
		mPlayerName = playerName;
		mPlayerId = playerId;
	}
}
