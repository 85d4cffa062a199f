/*
 * Exposes Play Games features as static calls, with a single PlayGameServicesImplV2 handle held in
 * static state. The constructor must run first, because it stores the platform environment that
 * later calls read, and it passes that environment and the callbacks to PlayGameServicesImplV2.
 * Init() then creates the handle. Most calls forward to the handle only after checking that it
 * exists and is signed in, and return a neutral value otherwise; onResume and activity results are
 * forwarded once the handle exists.
 */
package com.nordanix.plugins.asocial.playgameservices;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.nordanix.plugins.asocial.ASocialPlatformEnvironment;
import com.google.android.gms.common.GoogleApiAvailability;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PlayGameServices
 */
public class PlayGameServicesGluV2 {

    private final static Logger sLog = LoggerFactory.getLogger("com.nordanix.plugins.asocial.playgameservices.PlayGameServicesGlu");
    /**
     * Key of the auto-login flag written to the "asocial" preferences after a sign-in request.
     */
    private static final String SHAREDPREF_KEY_PGS_LOGIN = "GGS_AutoLogin";

    private static ASocialPlatformEnvironment mPlatformEnvironment;
    private static PlayGameServicesImplV2 pgsHandle = null;
    private static String cloudStatus = "";

    public PlayGameServicesGluV2(ASocialPlatformEnvironment platformEnvironment, PlayGameServicesCallbacks playGameServicesCallbacks) {
        sLog.trace("PlayGameServicesGlu({}, {})", platformEnvironment, playGameServicesCallbacks);

        mPlatformEnvironment = platformEnvironment;
        // set the activity and callbacks as soon as the class constructor is initialised in the Activity.
        PlayGameServicesImplV2.setPlatformEnvironmentAndCallbacks(platformEnvironment, playGameServicesCallbacks);
    }

    /**
     * The handle is assigned on the calling thread before its Init runs on the UI thread, so the
     * null checks elsewhere pass from this point even if that Init has not yet executed. Calling
     * Init again replaces the handle.
     */
    public static void Init(int apiClients) {
        sLog.debug("Init()");
        pgsHandle = new PlayGameServicesImplV2();
        mPlatformEnvironment.getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pgsHandle.Init();
            }
        });
    }

    // Used to sign in
    public static void SignIn() {
        sLog.debug("SignIn()");
        if (pgsHandle != null) {
            mPlatformEnvironment.getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pgsHandle.SignIn();

                    // set the preference on auto login
                    Activity currentActivity = mPlatformEnvironment.getCurrentActivity();
                    // The flag is set right after the sign-in request starts, before any result is
                    // known; commit() writes it synchronously on the UI thread.
                    SharedPreferences preferences = currentActivity.getSharedPreferences("asocial", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean(SHAREDPREF_KEY_PGS_LOGIN, true);
                    editor.commit();
                }
            });
        }
        else {
            sLog.error("SignIn() called before Init()");
        }
    }

    // Whether the player is signed in
    public static boolean SignedIn() {
        if (pgsHandle == null) {
            sLog.error("SignedIn(), called before Init()");
            return false;
        }
        return pgsHandle.IsSignedIn();
    }

    // Checks if google play services are available.
    public static int IsPlayGameServicesAvailable() {
        // Returns the GoogleApiAvailability status code for the current activity,
        // ConnectionResult.SUCCESS when services are usable; it does not depend on Init().
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int result = api.isGooglePlayServicesAvailable(mPlatformEnvironment.getCurrentActivity());
        return result;
    }

    /**
     * Like the methods below, this does nothing when called before Init() or when the player is
     * not signed in.
     */
    public static void onShowAchievementsRequested() {
        if (pgsHandle != null && pgsHandle.IsSignedIn()) {
            pgsHandle.onShowAchievementsRequested();
        }
    }

    public static void onShowLeaderboardsRequested() {
        if (pgsHandle != null && pgsHandle.IsSignedIn()) {
            pgsHandle.onShowLeaderboardsRequested();
        }
    }

    public static void SubmitScore(String leaderboardID, long score, boolean online) {
        if (pgsHandle != null && pgsHandle.IsSignedIn()) {
            pgsHandle.SubmitScore(leaderboardID, score, online);
        }
    }

    public static void UpdateAchievement(String achievementID, float percentCompleted, boolean online) {
        // Unlike the silent guards above, this logs a missing handle as an error and a signed-out
        // player as a warning.
        if (pgsHandle == null) {
            sLog.error("UpdateAchievement() called before Init()");
        }
        else if (!pgsHandle.IsSignedIn()) {
            sLog.warn("UpdateAchievement() skipped - not signed in");
        }
        else {
            pgsHandle.UpdateAchievement(achievementID, percentCompleted, online);
        }
    }

    public static void UnlockAchievement(String achievementID, boolean online) {
        if (pgsHandle == null) {
            sLog.error("UnlockAchievement() called before Init()");
        }
        else if (!pgsHandle.IsSignedIn()) {
            sLog.warn("UnlockAchievement() skipped - not signed in");
        }
        else {
            pgsHandle.UnlockAchievement(achievementID, online);
        }
    }

    public static float GetAchievementProgress (String achievementID) {
        float progress = 0f;
        // Reports 0 when signed out; otherwise the value comes from the handle's one-argument
        // UnlockAchievement.
        if (pgsHandle.IsSignedIn()) {
            progress = pgsHandle.UnlockAchievement (achievementID);
        }
        return progress;
    }

    public static String GetCurrentPlayerID ()
    {
        // An empty string stands for no player, before Init or while signed out.
        if(pgsHandle != null && pgsHandle.IsSignedIn())
            return pgsHandle.GetCurrentPlayerID();
        else
            return "";
    }

    public static boolean AreAchievementsLoaded() {
        // The checks short-circuit, so the handle is asked about loaded achievements only when it
        // exists and is signed in.
        return pgsHandle != null && pgsHandle.IsSignedIn() && pgsHandle.AreAchievementsLoaded();
    }

    /**
     * Does nothing when called before Init().
     */
    public static void onResume() {
        if (pgsHandle != null) {
            pgsHandle.onResume();
        }
    }

    public static void onActivityResult(int requestCode, int responseCode, Intent intent) {
        // Results that arrive before Init() are dropped.
        if (pgsHandle != null) {
            pgsHandle.onActivityResult(requestCode, responseCode, intent);
        }
    }

    public static void OnDestroy() {
    }

    public static void onStart() {
    }

    public static void onStop() {
    }

}
