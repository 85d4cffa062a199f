/*
 * Exposes Amazon GameCircle through static calls. Init stores the platform environment and the
 * callback receiver, turns a feature bitmask into an EnumSet and starts the client. The
 * service-ready callback then stores the games, achievements and leaderboards clients that every
 * later request uses, so requests must wait for onAmazonGamesClientServiceReady(true). Each
 * request attaches an AGResponseCallback that forwards its outcome to the receiver.
 * getLeaderboards caches a page of scores that the index getters read afterward, and onPause
 * releases the client on pause and initializes it again on resume.
 */
package com.nordanix.plugins.asocial.amazon;

import com.amazon.ags.api.AGResponseCallback;
import com.amazon.ags.api.AmazonGamesCallback;
import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.AmazonGamesFeature;
import com.amazon.ags.api.AmazonGamesStatus;
import com.amazon.ags.api.achievements.AchievementsClient;
import com.amazon.ags.api.achievements.GetAchievementResponse;
import com.amazon.ags.api.achievements.UpdateProgressResponse;
import com.amazon.ags.api.leaderboards.GetPlayerScoreResponse;
import com.amazon.ags.api.leaderboards.GetScoresResponse;
import com.amazon.ags.api.leaderboards.LeaderboardsClient;
import com.amazon.ags.api.leaderboards.Score;
import com.amazon.ags.api.leaderboards.SubmitScoreResponse;
import com.amazon.ags.api.overlay.PopUpLocation;
import com.amazon.ags.api.player.Player;
import com.amazon.ags.api.player.RequestPlayerResponse;
import com.amazon.ags.constants.LeaderboardFilter;
import com.nordanix.plugins.asocial.ASocialPlatformEnvironment;
import com.nordanix.plugins.asocial.SocialUser;

import java.util.ArrayList;
import java.util.EnumSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AmazonGameCircleGlu
{
	private static final Logger mLogger = LoggerFactory.getLogger(AmazonGameCircleGlu.class.getName());
	
    /**
     * Supplies the current Activity to client initialization and to achievement progress updates.
     */
    private static ASocialPlatformEnvironment mPlatformEnvironment = null;
	/**
	 * Every response handler and the service callback call into this receiver, so Init must set it
	 * before any result arrives.
	 */
	private static AmazonGameCircleCallbacks mCallbacks = null;
	
    /**
     * Stays null until onServiceReady runs; onPause checks it so that a release only happens after
     * the service was obtained.
     */
    private static AmazonGamesClient agsClient;

    private static AchievementsClient acClient;
    private static LeaderboardsClient lbClient;
    private static EnumSet<AmazonGamesFeature> myGameFeatures;
  
    /**
     * Shared by every initialization, including the one made on resume.
     */
    private static AmazonGamesCallback callback = new AmazonGamesCallback() {
        @Override
        public void onServiceNotReady(AmazonGamesStatus status) {
            mLogger.trace("onServiceNotReady({})", status);
            // The receiver hears false, and the stored clients keep whatever value they had
            // before, which is null if the service was never ready.
            mCallbacks.onAmazonGamesClientServiceReady(false);        
        }
        @Override
        public void onServiceReady(AmazonGamesClient amazonGamesClient) {
            mLogger.trace("onServiceReady({})", amazonGamesClient);
            // Each ready event replaces all three clients, so after a resume the requests use the
            // newly obtained instances.
            agsClient = amazonGamesClient;
            acClient = agsClient.getAchievementsClient();
            lbClient = agsClient.getLeaderboardsClient();
            mCallbacks.onAmazonGamesClientServiceReady(true);
        }
    };

	/**
	 * Set only by Init; pausing or resuming before Init therefore neither releases nor initializes
	 * anything.
	 */
	private static boolean mIsInitialized = false;
    
	public static void Init(ASocialPlatformEnvironment platformEnvironment, AmazonGameCircleCallbacks callbacks, int features, boolean sandbox)
	{
	    mLogger.trace("Init({}, {}, {}, {})", platformEnvironment, callbacks, features, sandbox);

        mPlatformEnvironment = platformEnvironment;
	    mCallbacks = callbacks;
	    
        // Bit 2 selects achievements and bit 4 selects leaderboards. For example, features = 6
        // enables both, features = 2 enables only achievements, and any other bits are ignored.
        myGameFeatures = EnumSet.noneOf(AmazonGamesFeature.class);
	    if ((features & 2) != 0)
	    {
	        myGameFeatures.add(AmazonGamesFeature.Achievements);
	    }

        if ((features & 4) != 0)
        {
            myGameFeatures.add(AmazonGamesFeature.Leaderboards);
        }

	    // Set before initializing, so a pause that arrives while the service is still starting
	    // finds the flag already true.
	    mIsInitialized = true;
        
        InitGameCircle(sandbox);
	}
	
	public static void migrateV1Data()
	{
	    mLogger.trace("migrateV1Data()");
	}
	
	public static byte[] getRawData()
	{
	    mLogger.trace("getRawData()");
        return new byte[]{};
	}
	
	public static String getDeveloperString()
	{
	    mLogger.trace("getDeveloperString()");
        return "";
	}
	
	public static byte[] getServerData()
	{
	    mLogger.trace("getServerData()");
        return new byte[]{};
	}
	
	public static void sync(String developerString, byte[] data)
	{
	    mLogger.trace("sync({}, {})", developerString, data);
	}
		
	public static void onResolveConflictUsingServerData()
	{
	    mLogger.trace("onResolveConflictUsingServerData()");
	}
	
	public static void onResolveConflictUsingLocalData(String developerString, byte[] data)
	{
	    mLogger.trace("onResolveConflictUsingLocalData({}, {})", developerString, data);
	}
	
	/**
	 * Pausing releases the client only if the service was obtained. Resuming calls initialize
	 * again with the features from Init and a fixed sandbox value of false.
	 */
	public static void onPause(boolean paused)
	{
	    mLogger.trace("onPause({})", paused);
	    
        if (paused)
        {
            if (mIsInitialized && agsClient != null)
                AmazonGamesClient.release();
        }
        else if (mIsInitialized)
        {
            InitGameCircle(false);
        }
	}
    
	public static void flush()
	{
	    mLogger.trace("flush()");
	}
	
	
	/**
     * Retrieves the playerID and alias of the current player
     */
    public static void loadPlayerInfo() 
    {
        mLogger.trace("loadPlayerInfo()");
        
        //call getLocalPlayer to determine player info
        agsClient.getPlayerClient().getLocalPlayer().setCallback(new AGResponseCallback<RequestPlayerResponse>() {
            @Override
            public void onComplete(RequestPlayerResponse result) {
                if (result.isError()) 
                {
                    mLogger.debug("PlayerInfoRetrieval Failed!!!");
                    // On failure the receiver still gets a user, with all three fields empty, so
                    // callers can detect the failure by the empty ID.
                    mCallbacks.onPlayerInfoRetrievalComplete(new SocialUser("","",""));
                }
                else
                {
                    final Player player = result.getPlayer();
                    mLogger.debug("PlayerInfoRetrieval Success! Player alias = {}, ID = {}", player.getAlias(), player.getPlayerId());
                    mCallbacks.onPlayerInfoRetrievalComplete(new SocialUser(player.getPlayerId(), player.getAlias(), player.getAvatarUrl()));
                }
            }
        });
    }

    public static void SetPopUpLocation(int location) 
    {
        mLogger.trace("SetPopUpLocation({})", location);
        // The int is translated by getPopUpLocation; see that method for the mapping.
        agsClient.setPopUpLocation(getPopUpLocation(location));
    }

    public static void UpdateProgress( final String achievementID, final float percentComplete) 
    {
        mLogger.trace("UpdateProgress({}, {})", achievementID, percentComplete);
        
        // The current Activity is read at call time. The result is reported as the ID with a
        // "|true" or "|false" suffix, for example "ach_1|false".
        acClient.updateProgress(achievementID, percentComplete, mPlatformEnvironment.getCurrentActivity()).setCallback(new AGResponseCallback<UpdateProgressResponse>() {
            @Override
            public void onComplete(UpdateProgressResponse result) {
                if (result.isError()) 
                {
                    mLogger.debug("UpdateProgress Failed!!!");
                    mCallbacks.onUpdateProgressComplete(achievementID + "|false");

                }
                else
                {
                    mLogger.debug("UpdateProgress Success!!!");
                    mCallbacks.onUpdateProgressComplete(achievementID + "|true");
                }
            }
        });
    }

    public static void ShowAchievementsOverlay() 
    {
        mLogger.trace("ShowAchievementsOverlay()");
        
        acClient.showAchievementsOverlay();
    }
    
    public static void GetAchivementPercentileComplete( final String achievementID) 
    {
        mLogger.trace("GetAchivementPercentileComplete({})", achievementID);
        
        // Every outcome produces exactly one callback. Because an error reports an empty ID, the
        // receiver cannot tell which achievement failed.
        acClient.getAchievement(achievementID).setCallback(new AGResponseCallback<GetAchievementResponse>() {
            @Override
            public void onComplete(GetAchievementResponse response) {
                if (response.isError()) {
                    mLogger.error("Error tyring to getAchievement {}", achievementID + ", " + response.toString());
                    mCallbacks.onGetAchivementPercentileComplete("", false, 0.0f);
                    return;
                }

                mLogger.debug("found achievement " + response.getAchievement().getTitle());
                // The boolean argument means only that the lookup succeeded; it does not show
                // whether the achievement is unlocked.
                mCallbacks.onGetAchivementPercentileComplete(response.getAchievement().getId(), true, response.getAchievement().getProgress() );
             }
        });
    }

    public static void IsAchievementHidden( final String achievementID) 
    {
        mLogger.trace("IsAchievementHidden({})", achievementID);

        acClient.getAchievement(achievementID).setCallback(new AGResponseCallback<GetAchievementResponse>() {
            @Override
            public void onComplete(GetAchievementResponse response) {
                if (response.isError()) {
                    mLogger.error("Error tyring to getAchievement {}", achievementID);
                    // On error no callback is made, so callers waiting on
                    // onAchievementHiddenComplete get no reply.
                    return;
                }

                mLogger.debug("found achievement " + response.getAchievement().getTitle());
                // The result carries no achievement ID, so overlapping queries can only be matched
                // up by the order in which they complete.
                mCallbacks.onAchievementHiddenComplete(response.getAchievement().isHidden());
            }
        });
    }
    
    public static void IsAchievementUnlocked( final String achievementID) 
    {
        mLogger.trace("IsAchievementUnlocked({})", achievementID);
        
        acClient.getAchievement(achievementID).setCallback(new AGResponseCallback<GetAchievementResponse>() {
            @Override
            public void onComplete(GetAchievementResponse response) {
                if (response.isError()) {
                    mLogger.error("Error tyring to getAchievement {}", achievementID);
                    // As with IsAchievementHidden, an error ends the request without notifying the
                    // receiver.
                    return;
                }
                mLogger.debug("Found achievement " + response.getAchievement().getTitle());
                // Reports only the unlocked flag, without the ID that was asked about.
                mCallbacks.onAchievementUnlockedComplete(response.getAchievement().isUnlocked());
            }
        });
    }

    public static void SubmitScore( final String leaderboardID, final long score) 
    {
        mLogger.trace("SubmitScore({}, {})", leaderboardID, score);
        // Reports the leaderboard ID with a "|true" or "|false" suffix, like UpdateProgress.
        lbClient.submitScore(leaderboardID, score).setCallback(new AGResponseCallback<SubmitScoreResponse>() {
            @Override
            public void onComplete(SubmitScoreResponse result) {
               if (result.isError()) {
                   mLogger.error("SubmitScore Failed!!!");
                   mCallbacks.onSubmitScoreComplete(leaderboardID + "|false");
               }
               else
               {
                   {
                       mLogger.debug("SubmitScore Success!!!");
                       mCallbacks.onSubmitScoreComplete(leaderboardID + "|true");
                   }
               }
            }
         });
    }

    public static void ShowLeaderboardsOverlay() 
    {
        mLogger.trace("ShowLeaderboardsOverlay()");
        lbClient.showLeaderboardsOverlay();
    }
    
    /**
     * A working list that is cleared and refilled on each successful scores response.
     */
    private static ArrayList<LeaderboadData> mRetrievedLeaderboards = null;
    /**
     * A copy of the last complete fill, read by the index getters. It is replaced only after the
     * loop finishes, so an exception during a fill leaves the previous page readable.
     */
    private static ArrayList<LeaderboadData> mRetrievedLeaderboardsBackUp = null;
    
    public static void getLeaderboards( final String leaderboardId, final String lbFilter)
    {
        mLogger.trace("getLeaderboards({}, {})", leaderboardId, lbFilter);
        
        // getFilter returns null for any name it does not recognise, and that null is passed to
        // getScores unchanged. A null filterName throws NullPointerException inside getFilter
        // before any request is sent.
        lbClient.getScores(leaderboardId, getFilter(lbFilter)).setCallback(new AGResponseCallback<GetScoresResponse>() {
            @Override
            public void onComplete(GetScoresResponse response) {
                if (response.isError()) {
                    mLogger.error("Error tyring to get Leaderboard {}", leaderboardId);
                    // The failure callback passes the leaderboard ID as its category argument and
                    // the error's text as the reason.
                    mCallbacks.onLeaderboardRetrievalFailed(leaderboardId, response.getError().toString());
                    return;
                }
                
                try
                {
                    if(mRetrievedLeaderboards == null)
                    {
                        mRetrievedLeaderboards = new ArrayList<LeaderboadData>();
                    }
                    
                    mRetrievedLeaderboards.clear();
                    
                    // Reads getScores() again on each iteration and indexes it up to
                    // getNumScores() - 1.
                    for(int i = 0; i < response.getNumScores(); ++i)
                    {
                        Score score = response.getScores().get(i);
                        
                        LeaderboadData leaderboadData = new LeaderboadData(score.getScoreValue(), score.getRank(), score.getPlayer().getAlias(), score.getPlayer().getPlayerId());
                        mRetrievedLeaderboards.add(leaderboadData);
                    }
                    
                    mRetrievedLeaderboardsBackUp = new ArrayList<LeaderboadData>(mRetrievedLeaderboards);
                    
                    // The count tells the caller which indices are valid for the getters: 0
                    // through count - 1. For example, a count of 10 means indices 0 to 9.
                    mCallbacks.onLeaderboardRetrievedSuccessfully(leaderboardId, lbFilter, mRetrievedLeaderboardsBackUp.size());
                }
                catch (Exception e)
                {
                    // No receiver callback follows an exception, so the caller hears of neither
                    // success nor failure.
                    mLogger.error("Error while getting leaderboards {}", e);
                }
            }
        });
    }
    
    /**
     * Reads the last snapshot. Before any successful fetch the snapshot is null and this throws
     * NullPointerException; an index outside 0 to size-1 throws IndexOutOfBoundsException.
     */
    public static long getLeaderboardScore(int index)
    {
        mLogger.trace("getLeaderboardScore({})", index);

        return mRetrievedLeaderboardsBackUp.get(index).mScore;
    }
    
    /**
     * Same index rules as getLeaderboardScore.
     */
    public static int getLeaderboardRank(int index)
    {
        mLogger.trace("getLeaderboardRank({})", index);

        return mRetrievedLeaderboardsBackUp.get(index).mRank;
    }
    
    public static String getLeaderboardPlayerName(int index)
    {
        mLogger.trace("getLeaderboardPlayerName({})", index);

        return mRetrievedLeaderboardsBackUp.get(index).mPlayerName;
    }
    
    public static String getLeaderboardPlayerId(int index)
    {
        mLogger.trace("getLeaderboardPlayerId({})", index);

        return mRetrievedLeaderboardsBackUp.get(index).mPlayerId;
    }
    
    public static void GetLBScore( final String leaderboardID, final String filterName) 
    {
        mLogger.trace("GetLBScore({}, {})", leaderboardID, filterName);

        // GetLBScore and GetLBRank send the same getLocalPlayerScore request and differ only in
        // which field they forward.
        lbClient.getLocalPlayerScore(leaderboardID, getFilter(filterName)).setCallback(new AGResponseCallback<GetPlayerScoreResponse>() {
            @Override
            public void onComplete(GetPlayerScoreResponse response) {
                if (response.isError()) {
                    mLogger.error("Error tyring to get Leaderboard {}", leaderboardID);
                    // An error produces no callback.
                    return;
                }
                
                mCallbacks.onGetLBScoreComplete(leaderboardID, response.getScoreValue());
            }
        });
    }
    
    public static void GetLBRank( final String leaderboardID, final String filterName) 
    {
        mLogger.trace("GetLBRank({}, {})", leaderboardID, filterName);
        
        lbClient.getLocalPlayerScore(leaderboardID, getFilter(filterName)).setCallback(new AGResponseCallback<GetPlayerScoreResponse>() {
            @Override
            public void onComplete(GetPlayerScoreResponse response) {
                if (response.isError()) {
                    mLogger.error("Error tyring to get Leaderboard {}", leaderboardID);
                    return;
                }
                // Rank is forwarded as returned and widened to the long parameter.
                mCallbacks.onGetLBRankComplete(leaderboardID, response.getRank());
            }
        });
    }
	
	/**
	 * Uses the Activity current at call time, the shared callback and the features built by Init,
	 * so Init must run before the first call.
	 */
	private static void InitGameCircle(boolean isSandbox)
	{
		AmazonGamesClient.initialize(mPlatformEnvironment.getCurrentActivity(), callback, myGameFeatures);
	}
    
    private static PopUpLocation getPopUpLocation(int location)
    {
        // Codes 1 to 6 map to positions. Any other value, including 0 or 7, falls back to
        // BOTTOM_LEFT, the same result as 2.
        switch (location)
        {
        case 1:
            return PopUpLocation.BOTTOM_CENTER;
        case 2:
            return PopUpLocation.BOTTOM_LEFT;
        case 3:
            return PopUpLocation.BOTTOM_RIGHT;
        case 4:
            return PopUpLocation.TOP_CENTER;
        case 5:
            return PopUpLocation.TOP_LEFT;
        case 6:
            return PopUpLocation.TOP_RIGHT;
        default:
            return PopUpLocation.BOTTOM_LEFT;
        }
    }
    
    private static LeaderboardFilter getFilter(String filterName)
    {
        // Matching is exact and case-sensitive: "GLOBAL_DAY" maps to a filter, while "global_day"
        // falls through to null.
        if(filterName.equals("FRIENDS_ALL_TIME"))
        {
            return LeaderboardFilter.FRIENDS_ALL_TIME;
        }
        else if(filterName.equals("GLOBAL_ALL_TIME"))
        {
            return LeaderboardFilter.GLOBAL_ALL_TIME;
        }
        else if(filterName.equals("GLOBAL_DAY"))
        {
            return LeaderboardFilter.GLOBAL_DAY;
        }
        else if(filterName.equals("GLOBAL_WEEK"))
        {
            return LeaderboardFilter.GLOBAL_WEEK;
        }
        
        return null;
    }
}
