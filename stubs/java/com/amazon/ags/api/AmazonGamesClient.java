// Stand-in for Amazon GameCircle's client. The service signs in the player named by the setting
// (system property) gamecircle.player = "<playerId>:<alias>"; without it the service is not ready.
// Readiness and every response arrive later on the main thread. Achievements: see AchievementsClient.
package com.amazon.ags.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.amazon.ags.api.achievements.AchievementsClient;
import com.amazon.ags.api.leaderboards.LeaderboardsClient;
import com.amazon.ags.api.overlay.PopUpLocation;
import com.amazon.ags.api.player.Player;
import com.amazon.ags.api.player.PlayerClient;

import java.util.EnumSet;

public class AmazonGamesClient {
    private static AmazonGamesClient sClient;

    private final AchievementsClient mAchievements;
    private final LeaderboardsClient mLeaderboards;
    private final PlayerClient mPlayers;
    private PopUpLocation mPopUpLocation = PopUpLocation.BOTTOM_CENTER;

    private AmazonGamesClient(Activity activity, Player player, EnumSet<AmazonGamesFeature> features) {
        mAchievements = features.contains(AmazonGamesFeature.Achievements) ? new AchievementsClient(activity) : null;
        mLeaderboards = features.contains(AmazonGamesFeature.Leaderboards) ? new LeaderboardsClient(activity, player) : null;
        mPlayers = new PlayerClient(player);
    }

    public static void initialize(Activity activity, AmazonGamesCallback callback, EnumSet<AmazonGamesFeature> features) {
        String setting = System.getProperty("gamecircle.player", "");
        int colon = setting.indexOf(':');
        new Handler(Looper.getMainLooper()).post(() -> {
            if (colon <= 0) {
                sClient = null;
                callback.onServiceNotReady(AmazonGamesStatus.CANNOT_AUTHORIZE);
            } else {
                Player player = new Player(setting.substring(0, colon), setting.substring(colon + 1), null);
                sClient = new AmazonGamesClient(activity, player, features);
                callback.onServiceReady(sClient);
            }
        });
    }

    public static void release() {
        sClient = null;
    }

    public AchievementsClient getAchievementsClient() {
        return mAchievements;
    }

    public LeaderboardsClient getLeaderboardsClient() {
        return mLeaderboards;
    }

    public PlayerClient getPlayerClient() {
        return mPlayers;
    }

    /**
     * Only stored here, as this stub shows no pop-ups; GameCircle places its pop-ups at this spot.
     */
    public void setPopUpLocation(PopUpLocation location) {
        mPopUpLocation = location;
    }

    public PopUpLocation getPopUpLocation() {
        return mPopUpLocation;
    }
}
