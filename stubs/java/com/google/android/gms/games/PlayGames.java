// Stand-in for the Play Games Services v2 clients. The "device" signs in the player named by the
// setting (system property) playgames.player = "<playerId>:<display name>"; without it sign-in
// fails. The game's achievements are named by the setting playgames.achievements, a comma list of
// "<id>" (standard) or "<id>/<total steps>" (incremental). Unlocks, steps and submitted scores are
// kept for the process, so later loads return them.
package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.games.achievement.Achievement;

import java.util.LinkedHashMap;
import java.util.Map;

public final class PlayGames {
    /** Achievement states by id, once the catalogue is read. */
    static final Map<String, Achievement> sAchievements = new LinkedHashMap<>();
    /** Best submitted score by leaderboard id. */
    public static final Map<String, Long> scores = new LinkedHashMap<>();
    static boolean sAuthenticated;

    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        requireInitialized();
        return new GamesSignInClient();
    }

    public static PlayersClient getPlayersClient(Activity activity) {
        requireInitialized();
        return new PlayersClient();
    }

    public static AchievementsClient getAchievementsClient(Activity activity) {
        requireInitialized();
        return new AchievementsClient();
    }

    public static LeaderboardsClient getLeaderboardsClient(Activity activity) {
        requireInitialized();
        return new LeaderboardsClient();
    }

    private static void requireInitialized() {
        if (!PlayGamesSdk.sInitialized) {
            throw new IllegalStateException("PlayGamesSdk.initialize() was not called");
        }
    }

    /** The player the setting names, or null. */
    static Player settingPlayer() {
        String setting = System.getProperty("playgames.player", "");
        int colon = setting.indexOf(':');
        if (colon <= 0) {
            return null;
        }
        return new Player(setting.substring(0, colon), setting.substring(colon + 1));
    }

    static synchronized Map<String, Achievement> achievements() {
        String setting = System.getProperty("playgames.achievements", "");
        for (String entry : setting.split(",")) {
            entry = entry.trim();
            if (entry.isEmpty()) {
                continue;
            }
            String[] parts = entry.split("/");
            if (!sAchievements.containsKey(parts[0])) {
                int totalSteps = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
                sAchievements.put(parts[0], new Achievement(parts[0], totalSteps));
            }
        }
        return sAchievements;
    }
}
