/*
 * Uses the same step model as PlayGameServicesAchievement, but sends updates through an
 * AchievementsClient whose Task results are only logged. Construction copies id, type and steps
 * from the loaded achievement. updateProgress rounds a percentage to steps, unlocks standard
 * achievements at full progress and sets steps on incremental ones. It skips any call that would
 * not change the cached count.
 */
package com.nordanix.plugins.asocial.playgameservices;

import com.nordanix.plugins.asocial.Achievement;
import com.google.android.gms.games.AchievementsClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlayGameServicesAchievementV2 implements Achievement {

    private final Logger mLog = LoggerFactory.getLogger(PlayGameServicesAchievementV2.class.getName());
    private final String mAchievementId;
    private final AchievementsClient achievementsClient;
    private final boolean mIncremental;
    private final int mTotalSteps;
    private int mCurrentSteps;

    public PlayGameServicesAchievementV2(AchievementsClient achievementsClient,
                                         com.google.android.gms.games.achievement.Achievement achievement) {
        this.achievementsClient = achievementsClient;
        mAchievementId = achievement.getAchievementId();
        mIncremental = (achievement.getType() ==
                com.google.android.gms.games.achievement.Achievement.TYPE_INCREMENTAL);
        if (mIncremental) {
            mCurrentSteps = achievement.getCurrentSteps();
            mTotalSteps = achievement.getTotalSteps();
        } else {
            // A standard achievement counts as 100 steps, either all done when unlocked or none.
            mTotalSteps = 100;
            mCurrentSteps = (achievement.getState() ==
                    com.google.android.gms.games.achievement.Achievement.STATE_UNLOCKED) ? 100 : 0;
        }
    }

    /*
     * (non-Javadoc)
     * @see com.nordanix.plugins.asocial.Achievement#getProgress()
     */
    @Override
    public float getProgress() {
        // Percent of total steps, for example 30 of 60 gives 50.0; with no total it falls back to
        // 100 or 0, depending on whether any step is recorded.
        if (mTotalSteps > 0) {
            return mCurrentSteps * 100f / mTotalSteps;
        } else if (mCurrentSteps > 0) {
            return 100f;
        } else {
            return 0f;
        }
    }

    /*
     * (non-Javadoc)
     * @see com.nordanix.plugins.asocial.Achievement#isIncremental()
     */
    @Override
    public boolean isIncremental() {
        return mIncremental;
    }

    /*
     * (non-Javadoc)
     * @see com.nordanix.plugins.asocial.Achievement#updateProgress(float)
     */
    @Override
    public void updateProgress(float percentage) {

        // Only a null client stops the update here.
        if (this.achievementsClient != null) {
            // Example: 60 total steps at 25.5% gives 15.3, rounded to 15; a standard achievement
            // needs at least 99.5% to round to 100 and unlock.
            int steps = Math.round(mTotalSteps * percentage / 100f);
            if (steps != mCurrentSteps) {
                if (!isIncremental()) {
                    if (steps >= mTotalSteps) {
                        achievementsClient.unlockImmediate(mAchievementId)
                                .addOnCompleteListener(task -> {
                            if (task.isSuccessful()) {
                                mLog.debug("Successfully unlocked achievement '{}'", mAchievementId);
                            } else {
                                mLog.error("Failed to unlock achievement '{}': {}", mAchievementId, task.getException());
                            }
                        });
                        // The cached count changes when the request is issued, not in the
                        // listener, so a repeat call with the same percentage is skipped whatever
                        // the task's outcome.
                        mCurrentSteps = steps;
                    } else if (steps > 0) {
                        mLog.warn("Trying to unlock achievement '{}' incrementally with progress {}%",
                                mAchievementId, percentage);
                    } else {
                        mLog.warn("Trying to reset achievement '{}'", mAchievementId);
                    }
                } else {
                    // Zero steps are never sent, so this path cannot reset incremental progress.
                    if (steps > 0) {
                        achievementsClient.setStepsImmediate(mAchievementId, steps)
                                .addOnCompleteListener(task -> {
                            if (task.isSuccessful()) {
                                mLog.debug("Successfully updated incremental achievement '{}'", mAchievementId);
                            } else {
                                mLog.error("Failed to update incremental achievement '{}': {}", mAchievementId, task.getException());
                            }
                        });
                        mCurrentSteps = steps;
                    }
                }
            }
        }
    }
}
