// Stand-in for the Singular SDK's configuration.
package com.singular.sdk;

import android.content.Intent;

public class SingularConfig {
    public final String apiKey;
    public final String secret;
    public boolean enableLogging;
    public int logLevel;
    public String customUserId;
    public String facebookAppId;
    public boolean collectOAID;
    Intent linkIntent;
    SingularLinkHandler linkHandler;

    public SingularConfig(String apiKey, String secret) {
        this.apiKey = apiKey;
        this.secret = secret;
    }

    public SingularConfig withFacebookAppId(String facebookAppId) {
        this.facebookAppId = facebookAppId;
        return this;
    }

    public SingularConfig withOAIDCollection() {
        this.collectOAID = true;
        return this;
    }

    public SingularConfig withSingularLink(Intent intent, SingularLinkHandler handler) {
        this.linkIntent = intent;
        this.linkHandler = handler;
        return this;
    }
}
