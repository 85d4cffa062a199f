// Stand-in for Amazon GameCircle's GetPlayerScoreResponse.
package com.amazon.ags.api.leaderboards;

import com.amazon.ags.api.ErrorCode;
import com.amazon.ags.api.RequestResponse;

public class GetPlayerScoreResponse extends RequestResponse {
    private final Score mScore;

    GetPlayerScoreResponse(ErrorCode error, Score score) {
        super(error);
        mScore = score;
    }

    public long getScoreValue() {
        return mScore != null ? mScore.getScoreValue() : -1;
    }

    public int getRank() {
        return mScore != null ? mScore.getRank() : -1;
    }
}
