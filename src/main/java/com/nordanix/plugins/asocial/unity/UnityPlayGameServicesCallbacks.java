/*
 * Forwards Play Game Services events to a Unity scene object by calling
 * UnityPlayer.UnitySendMessage with the object's name, a handler method name and one string
 * payload. Results with several values are flattened into one string, joined with "|" or ",". Gift
 * and wish request data is first decoded from a serialized string array and then joined. Gamer
 * statistics are not sent in a message: onGamerStatsLoaded stores them, and the Unity side reads
 * each figure through the getters, which report zero until stats have arrived.
 */
package com.nordanix.plugins.asocial.unity;

import com.nordanix.plugins.asocial.playgameservices.GamerStats;
import com.nordanix.plugins.asocial.playgameservices.PlayGameServicesCallbacks;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnityPlayGameServicesCallbacks implements PlayGameServicesCallbacks {

	private final Logger mLog = LoggerFactory.getLogger(UnityPlayGameServicesCallbacks.class);

	/**
	 * Name of the Unity scene object whose scripts receive every message sent by this class; it is
	 * fixed at construction.
	 */
	private final String gameObject;
	/**
	 * Holds the last stats passed to onGamerStatsLoaded and is null until then; every getter below
	 * reads it.
	 */
	private GamerStats mGamerStats;

	public UnityPlayGameServicesCallbacks(String unityCounterpart) {
		this.gameObject = unityCounterpart;
	}

	public void onDisconnectedFromPGS() {
		UnityPlayer.UnitySendMessage(gameObject, "onDisconnectedFromPGS", "");
	}

	public void onLeaderboardScoresRetrievalComplete(String leaderboard,
			int score) {
		// Leaderboard and score travel as one string split by "|", e.g. "weekly" and 120 become
		// "weekly|120", so the receiver must split on that character.
		UnityPlayer.UnitySendMessage(gameObject,
				"onLeaderboardScoresRetrievalComplete", leaderboard + "|"
						+ score);
	}

	public void onAchievementsRetrievalComplete() {
		UnityPlayer.UnitySendMessage(gameObject,
				"onAchievementsRetrievalComplete", "");
	}

	public void onLeaderboardScoresRetrievalFailed(int statusCode) {
		// The status code is sent as its decimal text, e.g. 7 becomes "7".
		UnityPlayer.UnitySendMessage(gameObject,
				"onLeaderboardScoresRetrievalFailed", statusCode + "");
	}

	public void onConnectionFailedToPGS() {
		UnityPlayer.UnitySendMessage(gameObject, "onConnectionFailedToPGS", "");	
	}

	public void onConnectedToPGS() {
		UnityPlayer.UnitySendMessage(gameObject, "onConnectedToPGS", "");		
	}

	public void onGiftAccepted(byte[] message, String requestId) {
		// If the message fails to decode, byteArrayToStringArray returns null and
		// stringArrayToString then gives an empty string.
		UnityPlayer.UnitySendMessage(gameObject, "onGiftAccepted", stringArrayToString(byteArrayToStringArray(message)) + "");
	}

	public void onWishAccepted(byte[] message, String requestId) {
		UnityPlayer.UnitySendMessage(gameObject, "onWishAccepted", stringArrayToString(byteArrayToStringArray(message)) + "");
	}

	public void onNewGiftsReceived() {
		// Handler names are matched exactly as written, so capitalised names such as this one and
		// OnGamerStatsLoaded must match the Unity method's case.
		UnityPlayer.UnitySendMessage(gameObject, "OnNewGiftsReceived", "");
	}

	public void onNewWishesReceived() {
		UnityPlayer.UnitySendMessage(gameObject, "OnNewWishesReceived", "");
	}
	
	@Override
	public void onQuestCompleted(
			String questId,
			String questName,
			String questDescription,
			String questReward) {
		// The fields are joined in the order id, name, description, reward with "|" between them,
		// so the receiver recovers them by position.
		UnityPlayer.UnitySendMessage(gameObject, "onQuestCompleted", questId 
				+ "|" + questName + "|" + questDescription + "|" + questReward);
	}

	@Override
	public void onQuestRewardClaimed() {
		UnityPlayer.UnitySendMessage(gameObject, "onQuestRewardClaimed", "");
	}

	@Override
	public void onQuestRewardPreviouslyClaimed() {
		UnityPlayer.UnitySendMessage(gameObject, "onQuestRewardPreviouslyClaimed", "");         
	}

	@Override
	public void onQuestsLoaded(int statusCode) {
		UnityPlayer.UnitySendMessage(gameObject, "onQuestsLoaded", String.valueOf(statusCode));
	}
	
	@Override
	public void onPlayerLeaderboardScoreRetrieved(String leaderboard, long score) {
		// Unlike the score retrieval message above, this one separates leaderboard and score with
		// a comma, e.g. "weekly,9000", and sends the long score in full.
		UnityPlayer.UnitySendMessage(gameObject, "onPlayerLeaderboardScoreRetrieved", leaderboard + "," + String.valueOf(score));
	}

	@Override
	public void onCloudLoadSuccess(int playGameServicesStat, int googleDocsStat, byte[] data) {
		
	}

	@Override
	public void onCloudLoadNetworkError(int playGameServicesStat, int localDocsStat, byte[] data) {
		
	}

	@Override
	public void onCloudReconnectRequired(int playGameServicesStat, int localDocsStat, byte[] data) {
		
	}

	@Override
	public void onCloudConflict(int playGameServicesStat, int remoteDocsStat, String resolvedVersionMetaData, String localVersionMetaData) {
		
	}

	@Override
	public void onCloudLoadSuccessPostConflictResolution(int playGameServicesStat, int localDocsStat, byte[] data) {
		
	}

	@Override
	public void onCloudPushSuccess(int playGameServicesStat, int localDocsStat, byte[] data) {
		
	}

	@Override
	public void onGamerStatsLoaded(GamerStats gamerStats) {		
		mGamerStats = gamerStats;
		// The payload is empty. The stats reach Unity only through the getters below, which read
		// the field stored on the previous line.
		UnityPlayer.UnitySendMessage(gameObject, "OnGamerStatsLoaded", "");
	}

	@Override
	public void onGamerStatsLoadFailed(Throwable error) {
		UnityPlayer.UnitySendMessage(gameObject, "OnGameStatsLoadFailed", error.getMessage());
	}

	public float getAverageSessionLength()
	{
		// Returns 0 before any stats have loaded, and a caller can't tell that apart from a real
		// zero; the same holds for every getter below.
		if (mGamerStats != null)
		{
			return mGamerStats.averageSessionLength;
		}
		
		return 0f;
	}
	
	public float getChurnProbability()
	{
		if (mGamerStats != null)
		{
			return mGamerStats.churnProbability;
		}
		
		return 0f;
	}
	
	public int getDaysSinceLastPlayed()
	{
		if (mGamerStats != null)
		{
			return mGamerStats.daysSinceLastPlayed;
		}
		
		return 0;
	}
	
	public int getNumberOfPurchases()
	{
		if (mGamerStats != null)
		{
			return mGamerStats.numberOfPurchases;
		}
		
		return 0;
	}
	
	public int getNumberOfSessions()
	{
		if (mGamerStats != null)
		{
			return mGamerStats.numberOfSessions;
		}
		
		return 0;
	}
	
	public float getSessionPercentile()
	{
		if (mGamerStats != null)
		{
			return mGamerStats.sessionPercentile;
		}
		
		return 0f;
	}
	
	public float getSpendPercentile()
	{
		if (mGamerStats != null)
		{
			return mGamerStats.spendPercentile;
		}
		
		return 0f;
	}
	
	public float getSpendProbability()
	{
		if (mGamerStats != null)
		{
			return mGamerStats.spendProbability;
		}
		
		return 0f;
	}
	
	@SuppressWarnings("unused")
	public String[] byteArrayToStringArray(byte[] requestData)
	{
		// Stays null unless decoding completes, so callers receive null on any failure.
		String strings[] = null;
		
		try
        {
			ByteArrayInputStream bis = new ByteArrayInputStream(requestData);
	        // Overriding resolveClass lets the stream build only Object[], String[] and String.
	        // Any other class named in the data aborts with InvalidClassException before that
	        // class is loaded.
	        ObjectInputStream ois = new ObjectInputStream(bis) {
	        	@Override
	        	protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
	        		String name = desc.getName();
	        		if (!"[Ljava.lang.Object;".equals(name)
	        				&& !"[Ljava.lang.String;".equals(name)
	        				&& !"java.lang.String".equals(name)) {
	        			throw new InvalidClassException(name, "Unexpected class in request data");
	        		}
	        		return super.resolveClass(desc);
	        	}
	        };
	        // The top-level object must be an array of references; a lone String or any other
	        // value fails this cast and lands in the catch.
	        Object[] objs = (Object[]) ois.readObject();
	        // Copies into a real String[] so callers get that type even when the stream held an
	        // Object[]. Each element is a String or null, because only those classes resolve.
	        strings = Arrays.copyOf(objs, objs.length, String[].class);
	        ois.close();
        } catch (Exception e) {
            // Any failure, including null or truncated input, is logged and swallowed, and the
            // method returns null.
            mLog.error("Error converting byte[] to string[]", e);
        }
		
		return strings;		
	}
	
	public String stringArrayToString(String[] array)
	{
		// Puts "|" only between elements, e.g. {"a","b","c"} gives "a|b|c". An empty array gives
		// "", and StringBuilder writes a null element as "null".
		StringBuilder sb = new StringBuilder();
		if (array == null)
		{
			return "";
		}
		int i=0;
		for (String element : array)
		{
			sb.append(element);
			if (i < array.length - 1)
			{
				sb.append("|");
			}
			i++;
		}
		return sb.toString();
	}
}
