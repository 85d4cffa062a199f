// Stand-in for Amazon GameCircle's AchievementsClient. The game's achievements are named by the
// setting (system property) gamecircle.achievements, a comma list of "<id>" or "<id>/hidden";
// progress is kept for the process. The overlay is an activity started on the game's activity.
package com.amazon.ags.api.achievements;

import android.app.Activity;
import android.content.Intent;

import com.amazon.ags.api.AGResponseHandle;
import com.amazon.ags.api.ErrorCode;

import java.util.HashMap;
import java.util.Map;

public class AchievementsClient {
    private static final Map<String, Achievement> sAchievements = new HashMap<>();

    private final Activity mActivity;

    public AchievementsClient(Activity activity) {
        mActivity = activity;
    }

    public AGResponseHandle<UpdateProgressResponse> updateProgress(String achievementId, float percentComplete, Object... userData) {
        Achievement achievement = find(achievementId);
        if (achievement == null) {
            return new AGResponseHandle<>(new UpdateProgressResponse(ErrorCode.DATA_VALIDATION_ERROR));
        }
        achievement.updateProgress(percentComplete);
        return new AGResponseHandle<>(new UpdateProgressResponse(ErrorCode.NONE));
    }

    public AGResponseHandle<GetAchievementResponse> getAchievement(String achievementId, Object... userData) {
        return new AGResponseHandle<>(new GetAchievementResponse(find(achievementId)));
    }

    public void showAchievementsOverlay(Object... userData) {
        mActivity.startActivity(new Intent("com.amazon.ags.SHOW_ACHIEVEMENTS"));
    }

    private static synchronized Achievement find(String id) {
        for (String entry : System.getProperty("gamecircle.achievements", "").split(",")) {
            String[] parts = entry.trim().split("/");
            if (!parts[0].isEmpty() && !sAchievements.containsKey(parts[0])) {
                sAchievements.put(parts[0], new Achievement(parts[0], parts.length > 1 && parts[1].equals("hidden")));
            }
        }
        return sAchievements.get(id);
    }
}
