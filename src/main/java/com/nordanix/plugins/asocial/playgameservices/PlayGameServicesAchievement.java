/*
 * Adapts a Play Games achievement to the plugin's Achievement interface, keeping a local step
 * count so that progress can be read without a server call. The constructor copies id, type and
 * steps from the loaded achievement. updateProgress turns a percentage into steps and sends an
 * unlock or step update through the shared GoogleApiClient only when that count changes.
 */
package com.nordanix.plugins.asocial.playgameservices;

import com.nordanix.plugins.asocial.Achievement;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class PlayGameServicesAchievement implements Achievement {

    private final Logger mLog = LoggerFactory.getLogger(PlayGameServicesAchievement.class.getName());
    private final String mAchievementId;
    private final GoogleApiClient mClient;
    private final boolean mIncremental;
    private final int mTotalSteps;
    private int mCurrentSteps;

    public PlayGameServicesAchievement(GoogleApiClient client, com.google.android.gms.games.achievement.Achievement achievement) {
        mClient = client;
        mAchievementId = achievement.getAchievementId();
        mIncremental = (achievement.getType() ==
                com.google.android.gms.games.achievement.Achievement.TYPE_INCREMENTAL);
        if (mIncremental) {
            mCurrentSteps = achievement.getCurrentSteps();
            mTotalSteps = achievement.getTotalSteps();
        }
        else {
            // Standard achievements are modelled as 100 steps, 100 when unlocked and 0 otherwise,
            // so percentages map one to one onto steps.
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
        // For example 3 of 12 steps gives 25.0; the other branches keep a zero total from dividing
        // by zero.
        if (mTotalSteps > 0) {
            return mCurrentSteps * 100f / mTotalSteps;
        }
        else if (mCurrentSteps > 0) {
            return 100f;
        }
        else {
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
        // Does nothing while the client is disconnected, and the requested change is not
        // remembered for later.
        if (mClient.isConnected()) {
            // Rounded to the nearest step: with 12 total steps, 40% gives 4.8, stored as 5. A
            // standard achievement at 99.6% rounds to 100 and unlocks, while at 99.4% it rounds to
            // 99 and only warns.
            int steps = Math.round(mTotalSteps * percentage / 100f);
            if (steps != mCurrentSteps) {
                if (!isIncremental()) {
                    if (steps >= mTotalSteps) {
                        mLog.info("Unlock achievement '{}'", mAchievementId);
                        Games.Achievements.unlock(mClient, mAchievementId);
                        mCurrentSteps = steps;
                    }
                    else if (steps > 0) {
                        mLog.warn("Trying to unlock achievement '{}' incrementally with progress {}%",
                                mAchievementId, percentage);
                    }
                    else {
                        mLog.warn("Trying to reset achievement '{}'", mAchievementId);
                    }
                }
                else {
                    mLog.info("Update incremental achievement '{}' with progress {}% -> {}% ({} -> {}/{})",
                            mAchievementId, getProgress(), percentage, mCurrentSteps, steps, mTotalSteps);
                    // A zero step count is never sent, so incremental progress cannot be lowered
                    // to zero from here.
                    if (steps > 0) {
                        Games.Achievements.setSteps(mClient, mAchievementId, steps);
                        mCurrentSteps = steps;
                    }
                }
            }
        }
    }
}
