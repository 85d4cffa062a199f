/*
 * Parses the JSON for a web-traffic task into final fields: a completion URL, a viewing id, visit
 * and page-load times in seconds, an ordered list of pages and two tokens. fromJson reads the
 * scalar keys with opt-style accessors and builds one WebTrafficURL per element of the urls array.
 * Each WebTrafficURL holds a page URL and the JavaScript snippets listed for when that page loads.
 * A null input at either level gives null instead of throwing.
 */
package com.draratix.android.sdk.api.data;

import com.draratix.android.sdk.utility.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WebTrafficObject {

    private static final String FIELD_COMPLETION_URL = "completion_url";
    private static final String FIELD_VIEWING_ID = "viewing_id";
    private static final String FIELD_MINIMUM_VISIT_TIME_IN_SECONDS = "minimum_visit_time_in_seconds";
    /**
     * The JSON key names a page-load wait time, and its value ends up in
     * maximumPageLoadWaitTimeInSeconds even though the local variable in fromJson says visit time.
     */
    private static final String FIELD_MAXIMUM_VISIT_TIME_IN_SECONDS = "maximum_page_load_wait_time_in_seconds";
    private static final String FIELD_URLS = "urls";
    private static final String FIELD_REWARD_TOKEN = "reward_token";
    private static final String FIELD_TOKEN = "token";

    /**
     * Both time values come from optInt, so a missing or non-numeric key becomes 0 seconds. A
     * missing urls array leaves an empty, non-null list.
     */
    public static WebTrafficObject fromJson(String json) throws JSONException {
        WebTrafficObject webTrafficObject = null;
        if (json != null) {
            JSONObject webTrafficObjectJson = new JSONObject(json);

            String completion_url = Utils.optString(webTrafficObjectJson, FIELD_COMPLETION_URL);
            String viewing_id = Utils.optString(webTrafficObjectJson, FIELD_VIEWING_ID);
            int minimum_visit_time_in_seconds = webTrafficObjectJson.optInt(FIELD_MINIMUM_VISIT_TIME_IN_SECONDS);
            int maximum_visit_time_in_seconds = webTrafficObjectJson.optInt(FIELD_MAXIMUM_VISIT_TIME_IN_SECONDS);
            List<WebTrafficObject.WebTrafficURL> urls = new ArrayList<>();
            JSONArray urlsJson = webTrafficObjectJson.optJSONArray(FIELD_URLS);
            if (urlsJson != null) {
                for (int i = 0; i < urlsJson.length(); i++) {
                    // Each element is read as a string and parsed again as a JSON object by
                    // WebTrafficURL.fromJson, so page order follows the array order.
                    urls.add(WebTrafficObject.WebTrafficURL.fromJson(urlsJson.getString(i)));
                }
            }
            String reward_token = Utils.optString(webTrafficObjectJson, FIELD_REWARD_TOKEN);
            String token = Utils.optString(webTrafficObjectJson, FIELD_TOKEN);
            webTrafficObject = new WebTrafficObject(completion_url, viewing_id, minimum_visit_time_in_seconds, maximum_visit_time_in_seconds, urls, reward_token, token);
        }
        return webTrafficObject;
    }

    public final String completionUrl;
    public final String viewingId;
    public final int minimumVisitTimeInSeconds;
    public final int maximumPageLoadWaitTimeInSeconds;
    public final List<WebTrafficURL> urls;
    public final String rewardToken;
    public final String token;

    /**
     * Public, so the object can be built without JSON. The argument order matches fromJson's call:
     * the minimum visit time comes before the page-load wait.
     */
    public WebTrafficObject(String completionUrl, String viewingId, int minimumVisitTimeInSeconds, int maximumPageLoadWaitTimeInSeconds, List<WebTrafficURL> urls, String rewardToken, String token) {
        this.completionUrl = completionUrl;
        this.viewingId = viewingId;
        this.minimumVisitTimeInSeconds = minimumVisitTimeInSeconds;
        this.maximumPageLoadWaitTimeInSeconds = maximumPageLoadWaitTimeInSeconds;
        this.urls = urls;
        this.rewardToken = rewardToken;
        this.token = token;
    }

    public final static class WebTrafficURL {
        public final String url;
        public final List<String> onPageLoadJS;

        /**
         * A null string gives null. A missing on_page_load_js array gives an empty snippet list,
         * not null. Snippets keep their array order.
         */
        public static WebTrafficURL fromJson(String json) throws JSONException {
            WebTrafficURL webTrafficURL = null;
            if (json != null) {
                JSONObject webTrafficURLJSON = new JSONObject(json);
                String url = Utils.optString(webTrafficURLJSON, "url");
                List<String> onPageLoadJS = new ArrayList<>();
                JSONArray onPageLoadJSArray = webTrafficURLJSON.optJSONArray("on_page_load_js");
                if (onPageLoadJSArray != null) {
                    for (int i = 0; i < onPageLoadJSArray.length(); i++) {
                        onPageLoadJS.add(onPageLoadJSArray.getString(i));
                    }
                }
                webTrafficURL = new WebTrafficURL(url, onPageLoadJS);
            }

            return webTrafficURL;
        }

        public WebTrafficURL(String url, List<String> onPageLoadJS) {
            this.url = url;
            this.onPageLoadJS = onPageLoadJS;
        }
    }
}
