package com.nordanix.plugins.asocial;

/**
 * An achievement as the game sees it: progress in percent, 0 to 100.
 */
public interface Achievement {
	float getProgress();
	boolean isIncremental();
	void updateProgress(float percent);
}
