// Stand-in for Amazon GameCircle's GetAchievementResponse.
package com.amazon.ags.api.achievements;

import com.amazon.ags.api.ErrorCode;
import com.amazon.ags.api.RequestResponse;

public class GetAchievementResponse extends RequestResponse {
    private final Achievement mAchievement;

    GetAchievementResponse(Achievement achievement) {
        super(achievement != null ? ErrorCode.NONE : ErrorCode.DATA_VALIDATION_ERROR);
        mAchievement = achievement;
    }

    public Achievement getAchievement() {
        return mAchievement;
    }
}
