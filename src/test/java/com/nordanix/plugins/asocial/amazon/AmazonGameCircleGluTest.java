/*
 * Drives AmazonGameCircleGlu through initialisation, player info, achievements, scores and
 * leaderboards. The player and achievements come from the gamecircle.player and
 * gamecircle.achievements system properties. It checks the ordered messages that
 * UnityAmazonGameCircleCallbacks named AGS posts to UnityPlayer.messages. Results arrive through
 * the main looper, so the test idles it after each group of calls. clearSettings removes both
 * properties after each test because system properties outlive a test.
 */
package com.nordanix.plugins.asocial.amazon;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.nordanix.plugins.asocial.unity.UnityAmazonGameCircleCallbacks;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AmazonGameCircleGluTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final UnityAmazonGameCircleCallbacks callbacks = new UnityAmazonGameCircleCallbacks("AGS");

    @After
    public void clearSettings() {
        System.clearProperty("gamecircle.player");
        System.clearProperty("gamecircle.achievements");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playerAchievementsAndScoresGoThroughGameCircle() {
        // Given as id and name: the id becomes the player ID and the name becomes the leaderboard
        // entry's player name.
        System.setProperty("gamecircle.player", "amzn-1:Chef");
        // Comma-separated achievement ids; the hidden suffix marks secret as hidden, which
        // IsAchievementHidden reports as true.
        System.setProperty("gamecircle.achievements", "first,secret/hidden");
        UnityPlayer.messages.clear();
        AmazonGameCircleGlu.Init(() -> activity, callbacks, 2 | 4, false);
        idle();
        AmazonGameCircleGlu.loadPlayerInfo();
        AmazonGameCircleGlu.UpdateProgress("first", 40f);
        // An id not among the configured achievements reports false instead of failing.
        AmazonGameCircleGlu.UpdateProgress("unknown", 40f);
        idle();
        AmazonGameCircleGlu.GetAchivementPercentileComplete("first");
        AmazonGameCircleGlu.IsAchievementHidden("secret");
        AmazonGameCircleGlu.SubmitScore("lb", 300);
        // Both submissions report true, but entry 0 keeps the higher score of 500, and the rank
        // comes out as 1.
        AmazonGameCircleGlu.SubmitScore("lb", 500);
        idle();
        AmazonGameCircleGlu.getLeaderboards("lb", "GLOBAL_DAY");
        AmazonGameCircleGlu.GetLBRank("lb", "GLOBAL_WEEK");
        idle();
        // The list shows each result delivered in the order its call was made.
        assertEquals(Arrays.asList(
                "AGS.onAmazonGamesClientServiceReady(true)",
                "AGS.onPlayerInfoRetrievalComplete(success)",
                "AGS.onUpdateProgressComplete(first|true)",
                "AGS.onUpdateProgressComplete(unknown|false)",
                "AGS.onGetAchivementPercentileComplete(40.0)",
                "AGS.onAchievementHiddenComplete(true)",
                "AGS.onSubmitScoreComplete(lb|true)",
                "AGS.onSubmitScoreComplete(lb|true)",
                "AGS.onLeaderboardRetrievedSuccessfully(lb|GLOBAL_DAY|1)",
                "AGS.onGetLBRankComplete(lb|1)"), UnityPlayer.messages);
        assertEquals("amzn-1", callbacks.getPlayerId());
        assertEquals(500, AmazonGameCircleGlu.getLeaderboardScore(0));
        assertEquals("Chef", AmazonGameCircleGlu.getLeaderboardPlayerName(0));

        AmazonGameCircleGlu.ShowLeaderboardsOverlay();
        assertEquals("com.amazon.ags.SHOW_LEADERBOARDS", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void serviceWithoutPlayerIsNotReady() {
        UnityPlayer.messages.clear();
        // Without the gamecircle.player property, readiness is reported as false and no other
        // message is sent.
        AmazonGameCircleGlu.Init(() -> activity, callbacks, 2, true);
        idle();
        assertEquals(Arrays.asList("AGS.onAmazonGamesClientServiceReady(false)"), UnityPlayer.messages);
    }
}
