// Stand-in for Play Games' Achievement: a standard achievement (locked/unlocked) or an incremental
// one with steps.
package com.google.android.gms.games.achievement;

public class Achievement {
    public static final int TYPE_STANDARD = 0;
    public static final int TYPE_INCREMENTAL = 1;
    public static final int STATE_UNLOCKED = 0;
    public static final int STATE_REVEALED = 1;

    private final String mId;
    private final int mTotalSteps;
    private int mCurrentSteps;
    private boolean mUnlocked;

    /** totalSteps 0 makes a standard achievement. */
    public Achievement(String id, int totalSteps) {
        mId = id;
        mTotalSteps = totalSteps;
    }

    public String getAchievementId() {
        return mId;
    }

    public int getType() {
        return mTotalSteps > 0 ? TYPE_INCREMENTAL : TYPE_STANDARD;
    }

    public synchronized int getCurrentSteps() {
        return mCurrentSteps;
    }

    public int getTotalSteps() {
        return mTotalSteps;
    }

    public synchronized int getState() {
        return mUnlocked ? STATE_UNLOCKED : STATE_REVEALED;
    }

    public synchronized void unlock() {
        mUnlocked = true;
        mCurrentSteps = mTotalSteps;
    }

    /** Steps only grow; returns true when this call unlocked the achievement. */
    public synchronized boolean setSteps(int steps) {
        if (steps <= mCurrentSteps) {
            return false;
        }
        mCurrentSteps = Math.min(steps, mTotalSteps);
        boolean unlockedNow = !mUnlocked && mCurrentSteps == mTotalSteps;
        mUnlocked |= unlockedNow;
        return unlockedNow;
    }
}
