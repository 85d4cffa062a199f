// Stand-in for Amazon GameCircle's RequestPlayerResponse.
package com.amazon.ags.api.player;

import com.amazon.ags.api.ErrorCode;
import com.amazon.ags.api.RequestResponse;

public class RequestPlayerResponse extends RequestResponse {
    private final Player mPlayer;

    public RequestPlayerResponse(Player player) {
        super(player != null ? ErrorCode.NONE : ErrorCode.UNRECOVERABLE);
        mPlayer = player;
    }

    public Player getPlayer() {
        return mPlayer;
    }
}
