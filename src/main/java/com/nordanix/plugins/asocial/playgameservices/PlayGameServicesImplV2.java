/*
 * Connects the game to Google Play Games Services. Init sets up the SDK and starts the sign-in
 * chain. That chain checks for an existing session, falls back to an interactive sign-in, then
 * fetches the current player and loads achievements. The platform environment and callbacks
 * handler are static and must be set through setPlatformEnvironmentAndCallbacks before Init,
 * because nearly every method reads the current activity from the environment. Achievement
 * progress updates are queued and applied only once a load has filled the achievement map, and a
 * one-permit semaphore keeps at most one load in flight. Leaderboard and achievement IDs arrive as
 * string resource names and are resolved to their resource values before each call.
 */
package com.nordanix.plugins.asocial.playgameservices;

import android.app.Activity;
import android.content.Intent;

import com.nordanix.plugins.asocial.ASocialPlatformEnvironment;
import com.nordanix.plugins.asocial.Achievement;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.games.achievement.AchievementBuffer;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Semaphore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlayGameServicesImplV2
{
    final static int RC_RESOLVE = 9001;
    /**
     * Request code given to startActivityForResult when opening the achievements and leaderboards
     * screens.
     */
    final static int RC_UNUSED = 9002;

    /**
     * Static, so every instance shares it; it is set through setPlatformEnvironmentAndCallbacks
     * and read for the current activity almost everywhere.
     */
    protected static ASocialPlatformEnvironment mPlatformEnvironment;
    /**
     * Receives connection, connection-failure and achievement-load events; also static and set by
     * the same setter.
     */
    protected static PlayGameServicesCallbacks mCallbacksHandler;
    /**
     * Null until getCurrentPlayer succeeds after sign-in; IsSignedIn and GetCurrentPlayerID both
     * key off it.
     */
    private Player player = null;
    /**
     * Non-null only after Init has run, which is how isInitDone tells a repeat Init call apart.
     */
    private GamesSignInClient gamesSignInClient;

    /**
     * FIFO of progress updates waiting for the achievement map; each entry is removed when
     * applied, or dropped if its ID is not in the map.
     */
    private Queue<AchievementPendingUpdate> mAchievementPendingUpdate = new LinkedList<>();
    /**
     * Keyed by Play Games achievement ID; each successful load replaces the whole map rather than
     * editing it in place.
     */
    private Map<String, Achievement> mLoadedAchievements = new HashMap<>();
    /**
     * Becomes true on the first successful load and nothing shown here sets it back; a failed load
     * leaves it as it was.
     */
    private boolean mAchievementsLoaded;
    /**
     * One permit: a load takes it with tryAcquire and each completion path of that load gives it
     * back. Created in Init.
     */
    private Semaphore mLoadAchievementsSemaphore;

    private final Logger mLog = LoggerFactory.getLogger(PlayGameServicesImplV2.class.getName());

    /**
     * Must run before Init, since Init and the client getters dereference mPlatformEnvironment and
     * sign-in results go to mCallbacksHandler.
     */
    public static void setPlatformEnvironmentAndCallbacks(ASocialPlatformEnvironment platformEnvironment, PlayGameServicesCallbacks callbacksHandler)
    {
        mPlatformEnvironment = platformEnvironment;
        mCallbacksHandler = callbacksHandler;
    }

    private boolean isInitDone()
    {
        return gamesSignInClient != null;
    }

    public void Init()
    {
        mLog.debug("Init() isInitDone={}", isInitDone());

        // A repeat Init neither reinitializes the SDK nor starts another sign-in.
        if (!isInitDone())
        {
            // The SDK is initialized before any Play Games client is requested for the activity.
            PlayGamesSdk.initialize(mPlatformEnvironment.getCurrentActivity());
            gamesSignInClient = PlayGames.getGamesSignInClient(mPlatformEnvironment.getCurrentActivity());
            mLog.debug("Init() SDK initialized, requesting SignIn()");
            // SignIn is asynchronous, so Init returns before the player or achievements are ready.
            SignIn();
        }
        else
        {
            mLog.debug("Init() skipped - already initialized");
        }
        // Created once, so a second Init keeps the semaphore that an in-flight load holds.
        if (mLoadAchievementsSemaphore == null)
        {
            mLoadAchievementsSemaphore = new Semaphore(1);
        }
    }

    public String GetCurrentPlayerID()
    {
        logWarn("GetCurrentPlayerID()");
        // Returns an empty string rather than null until the player fetch has succeeded, e.g.
        // right after Init.
        return player != null ? player.getPlayerId() : "";
    }

    public void SignIn()
    {
        mLog.debug("SignIn() checking authentication status");
        // Two steps: a failed isAuthenticated task is treated like "not authenticated" and falls
        // through to the interactive signIn. Both success paths converge on succeedSignIn, and
        // only the interactive failure reports onConnectionFailedToPGS. Needs Init first, because
        // gamesSignInClient is set there.
        gamesSignInClient.isAuthenticated().addOnCompleteListener(isAuthenticatedTask ->
        {
            if (isAuthenticatedTask.isSuccessful() && isAuthenticatedTask.getResult().isAuthenticated())
            {
                mLog.info("SignIn() already authenticated");
                succeedSignIn();
            }
            else
            {
                mLog.warn("SignIn() not authenticated - requesting sign-in");
                gamesSignInClient.signIn().addOnCompleteListener(signInTask ->
                {
                    if (signInTask.isSuccessful() && signInTask.getResult().isAuthenticated())
                    {
                        mLog.info("SignIn() sign-in completed successfully");
                        succeedSignIn();
                    }
                    else
                    {
                        Exception exception = signInTask.getException();
                        // A task can succeed yet report not authenticated, leaving no exception,
                        // hence the "unknown" fallback.
                        mLog.error("SignIn() sign-in failed: {}", exception != null ? exception.getMessage() : "unknown", exception);
                        mCallbacksHandler.onConnectionFailedToPGS();
                    }
                });
            }
        });
    }

    public boolean IsSignedIn()
    {
        // True only after the player fetch in succeedSignIn has succeeded, not merely after
        // authentication.
        return player != null;
    }

    void succeedSignIn()
    {
        mLog.debug("succeedSignIn() fetching current player");
        PlayersClient playersClient = getPlayersClient();
        // getPlayersClient returns null when there is no current activity; that case is reported
        // as a connection failure.
        if (playersClient != null)
        {
            playersClient.getCurrentPlayer().addOnSuccessListener(currentPlayer ->
            {
                // Player is set before onConnectedToPGS, so the callback already sees IsSignedIn
                // true, and before LoadAchievements, which skips when not signed in.
                this.player = currentPlayer;
                mLog.info("succeedSignIn() player ready id={} name={}", currentPlayer.getPlayerId(), currentPlayer.getDisplayName());
                mCallbacksHandler.onConnectedToPGS();
                LoadAchievements();
            }).addOnFailureListener(e ->
            {
                mLog.error("succeedSignIn() failed to fetch player: {}", e.getMessage(), e);
                mCallbacksHandler.onConnectionFailedToPGS();
            });
        }
        else
        {
            mLog.error("succeedSignIn() playersClient is null");
            mCallbacksHandler.onConnectionFailedToPGS();
        }
        mLog.debug("succeedSignIn() requesting LoadAchievements()");
    }

    public AchievementsClient getAchievementsClient()
    {
        // A client is obtained on each call from whatever activity is current at that moment.
        return PlayGames.getAchievementsClient(mPlatformEnvironment.getCurrentActivity());
    }

    public LeaderboardsClient getLeaderboardsClient()
    {
        return PlayGames.getLeaderboardsClient(mPlatformEnvironment.getCurrentActivity());
    }

    private PlayersClient getPlayersClient()
    {
        Activity currentActivity = mPlatformEnvironment.getCurrentActivity();
        return currentActivity != null ? PlayGames.getPlayersClient(currentActivity) : null;
    }

    void logWarn(String warningString)
    {
        mLog.warn("!!!WARNING: {}", warningString);
    }

    void logError(String errorString)
    {
        mLog.error("***ERROR: {}", errorString);
    }

    public void onShowAchievementsRequested()
    {
        // Only the success path of the intent task is listened to.
        getAchievementsClient().
                getAchievementsIntent().
                addOnSuccessListener(intent -> startActivityForResult(intent, RC_UNUSED));
    }

    /**
     * This method activates the requested activity.
     */
    private void startActivityForResult(final Intent intent, int requestCode)
    {
        try
        {
            // Any exception thrown while launching, such as a null current activity, is caught and
            // logged instead of propagating out of the Play Games success listener.
            mPlatformEnvironment.getCurrentActivity().startActivityForResult(intent, requestCode);
        }
        catch (Exception e)
        {
            logError(e.getMessage());
        }
    }

    private String getStringFromResId(int id)
    {
        // Returns the value of the string resource, which callers then use as the Play Games ID.
        return mPlatformEnvironment.getCurrentActivity().
                getApplicationContext().
                getString(id);
    }

    private int getStringResId(String stringResourceName)
    {
        // getIdentifier yields 0 when the package has no string resource with that name, and each
        // caller treats 0 as an unknown ID and returns early. For example, a name such as
        // "leaderboard_high_score" resolves to its R.string id, and the value of that string is
        // the Play Games ID.
        return mPlatformEnvironment.getCurrentActivity().
                getResources().
                getIdentifier(
                        stringResourceName,
                        "string",
                        mPlatformEnvironment.getCurrentActivity().
                                getPackageName());
    }

    public void onShowLeaderboardsRequested()
    {
        getLeaderboardsClient().
                getAllLeaderboardsIntent().
                addOnSuccessListener(intent -> startActivityForResult(intent, RC_UNUSED));
    }

    /*****************************************
     * 					API
     *****************************************/

    public void SubmitScore(String leaderboardID, long score, boolean showCompletion)
    {
        // The argument is a resource name, not the Play Games ID itself.
        int res = getStringResId(leaderboardID);
        if (res == 0)
        {
            logError(
                    "Unable to find resourceID for leaderboardID = " +
                            leaderboardID + " Will not be updating this leaderboard at this point.");
            return;
        }

        String leaderboardIDString = getStringFromResId(res);
        LeaderboardsClient client = getLeaderboardsClient();
        if (client != null)
        {
            // submitScore returns no task, so nothing observes whether the score was accepted.
            client.submitScore(leaderboardIDString, score);
        }
    }

    public void UpdateAchievement(String achievementID, float percentComplete, boolean showCompletion)
    {
        int res = getStringResId(achievementID);
        if (res == 0)
        {
            mLog.error("Unable to find resourceID for achievementID = {}. Will not be updating this achievement at this point.", achievementID);
            return;
        }
        String resString = mPlatformEnvironment.getCurrentActivity().
                getApplicationContext().
                getString(res);
        AchievementPendingUpdate pendingUpdate = new AchievementPendingUpdate(resString, percentComplete);
        // Queued first so the update survives until the achievement map is ready.
        mAchievementPendingUpdate.add(pendingUpdate);
        if (!mAchievementsLoaded)
        {
            // Starts a load only if none has succeeded yet. If one is already running, the
            // semaphore makes this a no-op, and the running load drains the queue on success.
            LoadAchievements();
        }
        // Applies the queue at once when the map is loaded; otherwise it returns immediately and
        // the load's success handler drains it later. Example: with no load yet, an update of X to
        // 50 waits in the queue until LoadAchievements succeeds.
        processPendingAchievementUpdates();
    }

    public void UnlockAchievement(String achievementID, boolean showCompletion)
    {
        int res = getStringResId(achievementID);
        if (res == 0)
        {
            mLog.error("Unable to find resourceID for achievementID = {}", achievementID);
            return;
        }

        String resString = mPlatformEnvironment.getCurrentActivity().
                getApplicationContext().
                getString(res);

        AchievementsClient achievementsClient = getAchievementsClient();
        if (achievementsClient != null)
        {
            // unlockImmediate returns a task, so the outcome can be logged; it is not reported
            // through mCallbacksHandler.
            achievementsClient.unlockImmediate(resString).addOnCompleteListener(task ->
            {
                if (task.isSuccessful())
                {
                    mLog.info("UnlockAchievement() successfully unlocked achievement id={}", resString);
                }
                else
                {
                    mLog.error("UnlockAchievement() failed to unlock achievement id={}: {}", resString, task.getException());
                }
            });
        }
        else
        {
            mLog.error("UnlockAchievement() achievementsClient is null - unlock skipped for id={}", resString);
        }
    }

    private void LoadAchievements()
    {
        // Before sign-in the call is skipped, and succeedSignIn triggers a load once the player is
        // known.
        if (IsSignedIn())
        {
            // tryAcquire does not block: a second caller arriving while a load is in flight
            // returns at once instead of waiting.
            if (!mLoadAchievementsSemaphore.tryAcquire())
            {
                mLog.debug("LoadAchievements() already running - skip");
                return;
            }
            AchievementsClient achievementsClient = getAchievementsClient();
            mLog.debug("LoadAchievements() requesting achievements from Play Games");

            try
            {
                // load(true) forces a reload from the server rather than the local cache. The
                // listeners run later, so the permit stays held across the asynchronous call.
                achievementsClient.load(true).addOnSuccessListener(annotatedData ->
                {
                    try
                    {
                        AchievementBuffer achievementBuffer = annotatedData.get();
                        mLog.info("LoadAchievements() success count={}", achievementBuffer.getCount());
                        // Filled into a new map that is swapped in at the end, so readers never
                        // see a partly built map.
                        Map<String, Achievement> loadedAchievements = new HashMap<>();
                        for (int i = 0; i < achievementBuffer.getCount(); i++)
                        {
                            com.google.android.gms.games.achievement.Achievement nativeAchievement = achievementBuffer.get(i);
                            PlayGameServicesAchievementV2 achievement = new PlayGameServicesAchievementV2(achievementsClient, nativeAchievement);
                            loadedAchievements.put(nativeAchievement.getAchievementId(), achievement);
                        }
                        // Closed after every entry has been wrapped; the buffer is not read again
                        // after this.
                        achievementBuffer.close();
                        // Set before processPendingAchievementUpdates below, whose first check
                        // would otherwise skip the queue.
                        mAchievementsLoaded = true;
                        mLoadedAchievements = loadedAchievements;
                        mLog.info("LoadAchievements() loaded map size={}", mLoadedAchievements.size());
                        mCallbacksHandler.onAchievementsRetrievalComplete();
                        processPendingAchievementUpdates();
                    }
                    finally
                    {
                        // In finally, so an exception while wrapping entries or inside the
                        // callbacks still frees the permit.
                        mLoadAchievementsSemaphore.release();
                    }
                }).addOnFailureListener(e ->
                {
                    mLog.error("LoadAchievements() failed: {}", e.getMessage(), e);
                    // Frees the permit and leaves the map and the loaded flag as they were; if no
                    // load has succeeded yet, the next UpdateAchievement tries again.
                    mLoadAchievementsSemaphore.release();
                });
            }
            catch (RuntimeException e)
            {
                // Covers a synchronous throw from load or from listener registration, where
                // neither listener would run and the permit would otherwise stay taken.
                mLoadAchievementsSemaphore.release();
                throw e;
            }
            catch (Error e)
            {
                mLoadAchievementsSemaphore.release();
                throw e;
            }
        }
        else
        {
            mLog.debug("LoadAchievements() skipped - not signed in");
        }
    }

    private void processPendingAchievementUpdates()
    {
        // Drains the whole queue in FIFO order, so several updates for one ID are applied in turn.
        if (!mAchievementsLoaded)
        {
            mLog.debug("processPendingAchievementUpdates() skipped - achievements not loaded");
            return;
        }
        while (!mAchievementPendingUpdate.isEmpty())
        {
            AchievementPendingUpdate achievementPendingUpdate = mAchievementPendingUpdate.remove();
            Achievement achievement = mLoadedAchievements.get(achievementPendingUpdate.achievementId);
            if (achievement == null)
            {
                mLog.error("Can't update unknown achievement {}", achievementPendingUpdate.achievementId);
                // An unknown ID is logged and dropped, not requeued, so a later load will not
                // apply it.
                continue;
            }
            achievement.updateProgress(achievementPendingUpdate.progressPercent);
        }
    }

    public float UnlockAchievement(String achievementID)
    {
        // Reads without unlocking: returns the cached progress from mLoadedAchievements, or 0f
        // when the name resolves to no resource or the map lacks the ID (e.g. before the first
        // load). Nothing is fetched from the server.
        int res = getStringResId(achievementID);
        if (res == 0)
        {
            mLog.error("Unable to find resourceID for achievementID = {}. Will not be updating this achievement at this point.", achievementID);
            return 0f;
        }
        String resString = mPlatformEnvironment.getCurrentActivity().
                getApplicationContext().
                getString(res);

        Achievement achievement = mLoadedAchievements.get(resString);
        if (achievement != null)
        {
            mLog.debug("GetAchievementProgress() id={} progress={}", resString, achievement.getProgress());
            return achievement.getProgress();
        }
        mLog.warn("GetAchievementProgress() achievement not found id={} achievementsLoaded={}", resString, mAchievementsLoaded);
        return 0f;
    }

    public boolean AreAchievementsLoaded()
    {
        return mAchievementsLoaded;
    }

    public void onResume()
    {
        // Before Init there is no client, so a resume is ignored; after Init, sign-in is requested
        // again on every resume.
        if (gamesSignInClient == null)
        {
            return;
        }
        gamesSignInClient.signIn();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    }
}
