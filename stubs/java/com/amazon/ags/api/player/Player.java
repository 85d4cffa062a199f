// Stand-in for Amazon GameCircle's Player.
package com.amazon.ags.api.player;

public class Player {
    private final String mPlayerId;
    private final String mAlias;
    private final String mAvatarUrl;

    public Player(String playerId, String alias, String avatarUrl) {
        mPlayerId = playerId;
        mAlias = alias;
        mAvatarUrl = avatarUrl;
    }

    public String getPlayerId() {
        return mPlayerId;
    }

    public String getAlias() {
        return mAlias;
    }

    public String getAvatarUrl() {
        return mAvatarUrl;
    }
}
