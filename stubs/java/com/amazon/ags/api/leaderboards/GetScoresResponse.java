// Stand-in for Amazon GameCircle's GetScoresResponse.
package com.amazon.ags.api.leaderboards;

import com.amazon.ags.api.ErrorCode;
import com.amazon.ags.api.RequestResponse;

import java.util.List;

public class GetScoresResponse extends RequestResponse {
    private final List<Score> mScores;

    GetScoresResponse(ErrorCode error, List<Score> scores) {
        super(error);
        mScores = scores;
    }

    public int getNumScores() {
        return mScores.size();
    }

    public List<Score> getScores() {
        return mScores;
    }
}
