// Stand-in for Firebase's FirebaseOptions: the app's identifiers; the application id and API key are required.
package com.google.firebase;

public final class FirebaseOptions {
    private final String mApplicationId;
    private final String mApiKey;
    private final String mDatabaseUrl;
    private final String mStorageBucket;
    private final String mGcmSenderId;
    private final String mProjectId;

    private FirebaseOptions(Builder b) {
        mApplicationId = b.mApplicationId;
        mApiKey = b.mApiKey;
        mDatabaseUrl = b.mDatabaseUrl;
        mStorageBucket = b.mStorageBucket;
        mGcmSenderId = b.mGcmSenderId;
        mProjectId = b.mProjectId;
    }

    public String getApplicationId() {
        return mApplicationId;
    }

    public String getApiKey() {
        return mApiKey;
    }

    public String getDatabaseUrl() {
        return mDatabaseUrl;
    }

    public String getStorageBucket() {
        return mStorageBucket;
    }

    public String getGcmSenderId() {
        return mGcmSenderId;
    }

    public String getProjectId() {
        return mProjectId;
    }

    public static final class Builder {
        private String mApplicationId;
        private String mApiKey;
        private String mDatabaseUrl;
        private String mStorageBucket;
        private String mGcmSenderId;
        private String mProjectId;

        public Builder setApplicationId(String applicationId) {
            mApplicationId = applicationId;
            return this;
        }

        public Builder setApiKey(String apiKey) {
            mApiKey = apiKey;
            return this;
        }

        public Builder setDatabaseUrl(String databaseUrl) {
            mDatabaseUrl = databaseUrl;
            return this;
        }

        public Builder setStorageBucket(String storageBucket) {
            mStorageBucket = storageBucket;
            return this;
        }

        public Builder setGcmSenderId(String gcmSenderId) {
            mGcmSenderId = gcmSenderId;
            return this;
        }

        public Builder setProjectId(String projectId) {
            mProjectId = projectId;
            return this;
        }

        public FirebaseOptions build() {
            if (mApplicationId == null || mApplicationId.trim().isEmpty()) {
                throw new IllegalStateException("ApplicationId must be set.");
            }
            if (mApiKey == null || mApiKey.trim().isEmpty()) {
                throw new IllegalArgumentException("ApiKey must be set.");
            }
            return new FirebaseOptions(this);
        }
    }
}
