// Stand-in for the Facebook SDK's AppInviteContent.
package com.facebook.share.model;

public class AppInviteContent {
    /**
     * Public fields here, where the SDK has getApplinkUrl and getPreviewImageUrl.
     */
    public final String applinkUrl;
    public final String previewImageUrl;

    private AppInviteContent(Builder b) {
        applinkUrl = b.applinkUrl;
        previewImageUrl = b.previewImageUrl;
    }

    public static class Builder {
        private String applinkUrl;
        private String previewImageUrl;

        public Builder setApplinkUrl(String url) { applinkUrl = url; return this; }
        public Builder setPreviewImageUrl(String url) { previewImageUrl = url; return this; }

        public AppInviteContent build() {
            return new AppInviteContent(this);
        }
    }
}
