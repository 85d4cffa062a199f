// Stand-in for Unity LevelPlay's init request.
package com.unity3d.mediation;

public class LevelPlayInitRequest {
    public final String appKey;
    public final String userId;

    private LevelPlayInitRequest(String appKey, String userId) {
        this.appKey = appKey;
        this.userId = userId;
    }

    /**
     * Unlike the Builder in Unity LevelPlay, which also takes the legacy ad formats to initialize,
     * this one keeps only the app key and the user id.
     */
    public static class Builder {
        private final String mAppKey;
        private String mUserId;

        public Builder(String appKey) {
            mAppKey = appKey;
        }

        public Builder withUserId(String userId) {
            mUserId = userId;
            return this;
        }

        public LevelPlayInitRequest build() {
            return new LevelPlayInitRequest(mAppKey, mUserId);
        }
    }
}
