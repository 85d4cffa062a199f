// Stand-in for Play Games' AchievementsClient: keeps unlocks and steps (see PlayGames).
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;

public class AchievementsClient {
    AchievementsClient() {
    }

    /**
     * Hands back the intent even when no player is signed in, unlike Play Games, whose task fails
     * then.
     */
    public Task<Intent> getAchievementsIntent() {
        return Tasks.forResult(new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS"));
    }

    public Task<Void> unlockImmediate(String id) {
        Achievement achievement = find(id);
        // With no one signed in, the error here is the unknown-achievement one, not a sign-in
        // error as in Play Games.
        if (achievement == null) {
            return Tasks.forException(new IllegalArgumentException("Unknown achievement " + id));
        }
        achievement.unlock();
        return Tasks.forResult(null);
    }

    /** Result: true when this call unlocked the achievement. */
    public Task<Boolean> setStepsImmediate(String id, int numSteps) {
        Achievement achievement = find(id);
        if (achievement == null || achievement.getType() != Achievement.TYPE_INCREMENTAL) {
            return Tasks.forException(new IllegalArgumentException("Not an incremental achievement " + id));
        }
        return Tasks.forResult(achievement.setSteps(numSteps));
    }

    public Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload) {
        if (!PlayGames.sAuthenticated) {
            return Tasks.forException(new IllegalStateException("Not signed in"));
        }
        return Tasks.forResult(new AnnotatedData<>(new AchievementBuffer(new ArrayList<>(PlayGames.achievements().values()))));
    }

    private static Achievement find(String id) {
        return PlayGames.sAuthenticated ? PlayGames.achievements().get(id) : null;
    }
}
