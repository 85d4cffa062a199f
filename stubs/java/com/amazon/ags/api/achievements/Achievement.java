// Stand-in for Amazon GameCircle's Achievement: progress in percent, unlocked at 100.
package com.amazon.ags.api.achievements;

public class Achievement {
    private final String mId;
    private final boolean mHidden;
    private float mProgress;

    Achievement(String id, boolean hidden) {
        mId = id;
        mHidden = hidden;
    }

    public String getId() {
        return mId;
    }

    /**
     * Gives the id here; GameCircle gives the achievement's own title.
     */
    public String getTitle() {
        return mId;
    }

    public synchronized float getProgress() {
        return mProgress;
    }

    public synchronized boolean isUnlocked() {
        return mProgress >= 100f;
    }

    /** Hidden until unlocked. */
    public synchronized boolean isHidden() {
        return mHidden && !isUnlocked();
    }

    synchronized void updateProgress(float percent) {
        mProgress = Math.max(mProgress, Math.min(percent, 100f));
    }
}
