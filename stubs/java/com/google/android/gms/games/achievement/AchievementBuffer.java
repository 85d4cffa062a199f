// Stand-in for Play Games' AchievementBuffer.
package com.google.android.gms.games.achievement;

import java.util.List;

public class AchievementBuffer {
    private List<Achievement> mAchievements;

    public AchievementBuffer(List<Achievement> achievements) {
        mAchievements = achievements;
    }

    public int getCount() {
        return mAchievements.size();
    }

    public Achievement get(int index) {
        return mAchievements.get(index);
    }

    public void close() {
        mAchievements = null;
    }
}
