// Stand-in for the Facebook SDK's ShareLinkContent.
package com.facebook.share.model;

import android.net.Uri;

public class ShareLinkContent {
    /**
     * Public fields here; the SDK has getters such as getContentUrl and getQuote.
     */
    public final Uri contentUrl;
    public final String contentTitle;
    public final String contentDescription;
    public final Uri imageUrl;
    public final String quote;

    private ShareLinkContent(Builder b) {
        contentUrl = b.contentUrl;
        contentTitle = b.contentTitle;
        contentDescription = b.contentDescription;
        imageUrl = b.imageUrl;
        quote = b.quote;
    }

    public static class Builder {
        private Uri contentUrl;
        private String contentTitle;
        private String contentDescription;
        private Uri imageUrl;
        private String quote;

        public Builder setContentUrl(Uri url) { contentUrl = url; return this; }
        public Builder setContentTitle(String title) { contentTitle = title; return this; }
        public Builder setContentDescription(String description) { contentDescription = description; return this; }
        public Builder setImageUrl(Uri url) { imageUrl = url; return this; }
        public Builder setQuote(String text) { quote = text; return this; }

        public ShareLinkContent build() {
            return new ShareLinkContent(this);
        }
    }
}
