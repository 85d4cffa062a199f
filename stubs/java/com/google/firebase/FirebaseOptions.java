// Stand-in for Firebase's FirebaseOptions: the app's identifiers; the application id and API key are required.
package com.google.firebase;

public final class FirebaseOptions {
    private FirebaseOptions() {
    }

    public static final class Builder {
        private String mApplicationId;
        private String mApiKey;

        public Builder setApplicationId(String applicationId) {
            mApplicationId = applicationId;
            return this;
        }

        public Builder setApiKey(String apiKey) {
            mApiKey = apiKey;
            return this;
        }

        /** The other identifiers name Firebase services that are not rebuilt here; nothing reads them. */
        public Builder setDatabaseUrl(String databaseUrl) {
            return this;
        }

        public Builder setStorageBucket(String storageBucket) {
            return this;
        }

        public Builder setGcmSenderId(String gcmSenderId) {
            return this;
        }

        public Builder setProjectId(String projectId) {
            return this;
        }

        public FirebaseOptions build() {
            if (mApplicationId == null || mApplicationId.trim().isEmpty()) {
                throw new IllegalStateException("ApplicationId must be set.");
            }
            if (mApiKey == null || mApiKey.trim().isEmpty()) {
                throw new IllegalArgumentException("ApiKey must be set.");
            }
            return new FirebaseOptions();
        }
    }
}
