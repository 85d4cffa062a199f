// Stand-in for the Facebook SDK's GameRequestContent.
package com.facebook.share.model;

public class GameRequestContent {
    /**
     * Lacks the SDK's EVERYBODY filter.
     */
    public enum Filters { APP_USERS, APP_NON_USERS }

    /**
     * Public fields here; the SDK has getters such as getMessage.
     */
    public final String message;
    public final String title;
    public final String to;
    public final String data;
    public final Filters filters;

    private GameRequestContent(Builder b) {
        message = b.message;
        title = b.title;
        to = b.to;
        data = b.data;
        filters = b.filters;
    }

    public static class Builder {
        private String message;
        private String title;
        private String to;
        private String data;
        private Filters filters;

        public Builder setMessage(String m) { message = m; return this; }
        public Builder setTitle(String t) { title = t; return this; }
        public Builder setTo(String recipient) { to = recipient; return this; }
        public Builder setData(String d) { data = d; return this; }
        public Builder setFilters(Filters f) { filters = f; return this; }

        public GameRequestContent build() {
            return new GameRequestContent(this);
        }
    }
}
