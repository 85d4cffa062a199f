/*
 * Drives PlayGameServicesGluV2 through sign-in, achievements, scores and the leaderboards screen.
 * The signed-in player and the achievement list come from the playgames.player and
 * playgames.achievements system properties, and without them sign-in fails. Messages from
 * UnityPlayGameServicesCallbacks named PGS collect in UnityPlayer.messages, and asynchronous
 * results run when the main looper is idled. init clears the messages, builds an instance with the
 * activity supplier and then calls the static Init.
 */
package com.nordanix.plugins.asocial.playgameservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.android.gms.games.PlayGames;
import com.nordanix.plugins.asocial.ASocial;
import com.nordanix.plugins.asocial.unity.UnityPlayGameServicesCallbacks;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PlayGameServicesGluV2Test {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @After
    public void clearSettings() {
        System.clearProperty("playgames.player");
        System.clearProperty("playgames.achievements");
    }

    private void init() {
        UnityPlayer.messages.clear();
        new PlayGameServicesGluV2(() -> activity, new UnityPlayGameServicesCallbacks("PGS"));
        PlayGameServicesGluV2.Init(0);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void signsInThenKeepsAchievementsAndScores() {
        System.setProperty("playgames.player", "player-7:Chef");
        // PlayGames.scores is keyed by ids of this form: leaderboard_1 is stored under
        // CgkIleaderboard1.
        System.setProperty("playgames.achievements", "CgkIachievement1,CgkIachievement2/10");
        init();
        // Runs one task at a time so the loop stops as soon as sign-in is done, while the
        // achievements are still loading.
        while (!PlayGameServicesGluV2.SignedIn()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // an update made while the achievements load waits for them
        assertFalse(PlayGameServicesGluV2.AreAchievementsLoaded());
        PlayGameServicesGluV2.UpdateAchievement("achievement_2", 50f, false);
        idle();
        assertEquals(50f, PlayGameServicesGluV2.GetAchievementProgress("achievement_2"), 0f);
        assertEquals("player-7", PlayGameServicesGluV2.GetCurrentPlayerID());
        assertEquals(Arrays.asList("PGS.onConnectedToPGS()", "PGS.onAchievementsRetrievalComplete()"), UnityPlayer.messages);
        assertTrue(PlayGameServicesGluV2.AreAchievementsLoaded());
        // an explicit sign-in by the player is remembered for auto-login
        PlayGameServicesGluV2.SignIn();
        idle();
        assertTrue(activity.getSharedPreferences(ASocial.SHAREDPREF_NAME, 0).getBoolean("GGS_AutoLogin", false));

        // a standard achievement unlocks only at 100 %
        PlayGameServicesGluV2.UpdateAchievement("achievement_1", 50f, false);
        idle();
        assertEquals(0f, PlayGameServicesGluV2.GetAchievementProgress("achievement_1"), 0f);
        PlayGameServicesGluV2.UpdateAchievement("achievement_1", 100f, false);
        idle();
        assertEquals(100f, PlayGameServicesGluV2.GetAchievementProgress("achievement_1"), 0f);

        PlayGameServicesGluV2.SubmitScore("leaderboard_1", 1200, true);
        // A lower later score does not replace the stored 1200.
        PlayGameServicesGluV2.SubmitScore("leaderboard_1", 900, true);
        assertEquals(Long.valueOf(1200), PlayGames.scores.get("CgkIleaderboard1"));

        PlayGameServicesGluV2.onShowLeaderboardsRequested();
        idle();
        ShadowActivity.IntentForResult shown = shadowOf(activity).getNextStartedActivityForResult();
        // The leaderboards screen is started for result under RC_UNUSED, and only after idling.
        assertEquals(ASocial.RC_UNUSED, shown.requestCode);
        assertEquals("com.google.android.gms.games.SHOW_LEADERBOARDS", shown.intent.getAction());
    }

    @Test
    public void failedSignInIsReportedAndUpdatesAreSkipped() {
        init();
        // With no player property, sign-in fails and idling delivers the failure message.
        idle();

        assertFalse(PlayGameServicesGluV2.SignedIn());
        assertEquals(Arrays.asList("PGS.onConnectionFailedToPGS()"), UnityPlayer.messages);
        assertEquals("", PlayGameServicesGluV2.GetCurrentPlayerID());
        // With no sign-in, UnlockAchievement does not cause the achievements to load.
        PlayGameServicesGluV2.UnlockAchievement("achievement_1", false);
        assertFalse(PlayGameServicesGluV2.AreAchievementsLoaded());
    }
}
