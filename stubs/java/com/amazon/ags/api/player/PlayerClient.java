// Stand-in for Amazon GameCircle's PlayerClient.
package com.amazon.ags.api.player;

import com.amazon.ags.api.AGResponseHandle;

public class PlayerClient {
    private final Player mPlayer;

    public PlayerClient(Player player) {
        mPlayer = player;
    }

    public AGResponseHandle<RequestPlayerResponse> getLocalPlayer(Object... userData) {
        return new AGResponseHandle<>(new RequestPlayerResponse(mPlayer));
    }
}
