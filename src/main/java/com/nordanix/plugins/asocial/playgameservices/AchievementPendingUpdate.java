package com.nordanix.plugins.asocial.playgameservices;

/**
 * A progress update waiting for the achievements to be loaded.
 */
class AchievementPendingUpdate {
    final String achievementId;
    final float progressPercent;

    AchievementPendingUpdate(String achievementId, float progressPercent) {
        this.achievementId = achievementId;
        this.progressPercent = progressPercent;
    }
}
