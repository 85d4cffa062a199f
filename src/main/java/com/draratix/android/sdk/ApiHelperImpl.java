/*
 * Builds and sends the SDK's HTTP POST requests to the ad backend: offer availability, impression
 * and web-view tracking, client error reports and offer completion. Every body starts from
 * getBaseQueryJsonBodyBuilder, which gathers app, user, device and carrier fields and adds either
 * the advertising id or the Android id. The first requestOffers call runs a lookup of the
 * advertising id on a shared single-thread executor before sendOffersAvailableRequest adds the
 * caller's params, rewards, manifest permissions and cached offer state and enqueues the request.
 * Offer responses arrive on an HTTP background thread and are posted to the handler, where the
 * stored tracking URL, error URL and severity threshold are replaced before the listener runs.
 * Most methods assert they are on the main thread, so callers must stay on it.
 */
package com.draratix.android.sdk;

import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.draratix.android.sdk.api.data.AssetCacheEntity;
import com.draratix.android.sdk.api.data.OfferCacheEntity;
import com.draratix.android.sdk.api.data.OffersAvailableResponse;
import com.draratix.android.sdk.utility.FetchGAIDTask;
import com.draratix.android.sdk.utility.HttpRequest;
import com.draratix.android.sdk.utility.DraraTixConnection;
import com.draratix.android.sdk.utility.DraraTixErrorType;
import com.draratix.android.sdk.utility.DraraTixLog;
import com.draratix.android.sdk.utility.DraraTixProperties;
import com.draratix.android.sdk.utility.OnOffersAvailableBaseImpl;
import com.draratix.android.sdk.utility.QueryStringPair;
import com.draratix.android.sdk.utility.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.hyprmx.Call;
import okhttp3.hyprmx.Callback;
import okhttp3.hyprmx.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Responsible for the backend network calls
 */
public class ApiHelperImpl implements ApiHelper {

    /**
     * Names for request kinds and impression types; the impression type string is appended to
     * trackingUrl to form a tracking endpoint.
     */
    public static final String USER_INFO_SUBMISSION = "userInfoSubmission";
    public static final String INVENTORY_CHECK = "inventoryCheck";

    public static final String IMPRESSION_TYPE_USER_INFO = "userInfo";
    public static final String IMPRESSION_TYPE_OFFER_IMPRESSION_ATTEMPT = "offerImpressionAttempt";
    public static final String PLAYER = "embedded_offers/player";

    /**
     * Appended to the base URL in the constructor to give the default error reporting URL, which a
     * successful offers response later replaces.
     */
    public static final String CLIENT_ERROR_CAPTURE_SERVER_PATH = "client_error_captures/create";
    public static final String START = "start";
    /**
     * Ends with a slash because sendTrackImpression appends the impression type directly, e.g.
     * base URL + "trackings/" + "userInfo".
     */
    public static final String TRACKINGS = "trackings/";

    /**
     * Sent only when no advertising id is known; see getBaseQueryJsonBodyBuilder.
     */
    public static final String PARAM_ANDROID_ID = "android_id";

    /**
     * Keys of the common request body built by getBaseQueryJsonBodyBuilder, plus keys that the
     * individual requests add to it.
     */
    public static final String PARAM_MSDKV = "msdkv";
    public static final String PARAM_DEVICE_OS_VERSION = "device_os_version";
    public static final String PARAM_CONNECTION_TYPE = "connection_type";
    public static final String PARAM_CARRIER_DATA_NAME = "carrier_name";
    public static final String PARAM_CARRIER_DATA_TYPE = "cellular_radio_type";
    public static final String PARAM_CARRIER_DATA_MNC = "mobile_network_code";
    public static final String PARAM_CARRIER_DATA_MCC = "mobile_country_code";
    public static final String PARAM_CARRIER_DATA = "carrier_data";
    public static final String PARAM_DEVICE_MODEL = "device_model";
    public static final String PARAM_DEVICE_TYPE = "device_type";
    public static final String PARAM_BUNDLE_ID = "bundle_id";
    public static final String PARAM_PROPERTYID = "propertyid";
    public static final String PARAM_GAID = "gaid";
    public static final String PARAM_AD_ID_OPTED_OUT = "ad_id_opted_out";
    public static final String PARAM_SUPPORTS_MULTIWINDOW = "supports_multiwindow";
    public static final String PARAM_DISTRIBUTORID = "distributorid";
    public static final String PARAM_REWARD_TOKEN = "reward_token";
    public static final String PARAM_PARTNER_CODE = "partner_code";
    public static final String PARAM_UID = "uid";
    public static final String PARAM_VIEWING_ID = "viewing_id";
    public static final String PARAM_OFFER = "offer";
    public static final String PARAM_IMAGE_URL = "image_url";
    public static final String PARAM_IMAGE_WIDTH = "image_width";
    public static final String PARAM_IMAGE_HEIGHT = "image_height";
    public static final String PARAM_IMAGE_X = "image_x";
    public static final String PARAM_IMAGE_Y = "image_y";
    public static final String PARAM_URL = "url";
    public static final String PARAM_CONTEXT = "context";
    public static final String PARAM_PRELOADED_OFFERS = "preloaded_offers";
    public static final String PARAM_REWARDS = "rewards";
    public static final String PARAM_REWARDS_TITLE = "title";
    public static final String PARAM_REWARDS_REWARD_ID = "reward_id";
    public static final String PARAM_REWARDS_VALUE_IN_DOLLARS = "value_in_dollars";
    public static final String PARAM_REWARDS_MAX_QUANTITY = "max_quantity";
    public static final String PARAM_PERMISSIONS = "permissions";

    /**
     * Keys for post-view data that requestOffers copies into the caller's parameter map.
     */
    public static final String POST_CACHE_REFRESH = "postCacheRefresh";
    public static final String POST_VIEW_OFFER_ID_HASH = "post_view_offer_id_hash";
    public static final String POST_LAST_PROMISE_TOKEN = "last_promise_token";
    public static final String POST_VIEW_VIEWING_ID = "post_view_viewing_id";
    public static final String POST_VIEW_RECHECK = "postViewRecheck";

    /**
     * Keys inside each object of the preloaded_offers array. "asset_size" and
     * "asset_caching_failures" occur both at offer level and inside each cached_assets element, so
     * they do not collide.
     */
    public static final String PARAM_PRELOADED_OFFERS_IDENTIFIER = "identifier";
    public static final String PARAM_PRELOADED_OFFERS_PARSED = "parsed";
    public static final String PARAM_PRELOADED_OFFERS_TAG_DOWNLOAD_FAILURES = "tag_download_failures";
    public static final String PARAM_PRELOADED_OFFERS_TAG_PARSE_FAILURES = "tag_parse_failures";
    public static final String PARAM_PRELOADED_OFFERS_ASSET_CACHING_FAILURES = "asset_caching_failures";
    public static final String PARAM_PRELOADED_OFFERS_ASSET_COMPLETE = "asset_complete";
    public static final String PARAM_PRELOADED_OFFERS_ASSET_SIZE = "asset_size";
    public static final String PARAM_PRELOADED_OFFERS_LAST_PARSE_DATE = "last_parse_date";
    public static final String PARAM_PRELOADED_OFFERS_LAST_CACHE_DATE = "last_cache_date";
    public static final String PARAM_PRELOADED_OFFERS_VIDEO_DURATION = "dynamic_duration";
    public static final String PARAM_PRELOADED_OFFERS_VIDEO_SKIP_SECONDS = "dynamic_skip_seconds";
    public static final String PARAM_PRELOADED_OFFERS_CLICK_THROUGH_URL = "vast_click_through";
    public static final String PARAM_PRELOADED_OFFERS_CLICK_TRACKING_URL = "vast_click_tracking";
    public static final String PARAM_PRELOADED_OFFERS_XML_TAG = "vast_xml_data";
    public static final String PARAM_PRELOADED_OFFERS_CACHED_ASSETS = "cached_assets";
    public static final String PARAM_PRELOADED_OFFERS_CACHED_ASSETS_KEY = "asset_key";
    public static final String PARAM_PRELOADED_OFFERS_CACHED_ASSETS_URL = "asset_url";
    public static final String PARAM_PRELOADED_OFFERS_CACHED_ASSETS_SIZE = "asset_size";
    public static final String PARAM_PRELOADED_OFFERS_CACHED_ASSETS_CACHING_FAILURE = "asset_caching_failures";
    public static final String PARAM_PRELOADED_OFFERS_CACHED_ASSETS_COMPLETE = "asset_complete";

    /**
     * Read when each client error is sent, so a change made by an offers response affects the
     * reports that follow it.
     */
    private String errorReportingUrl;
    /**
     * Reports go out only when their severity is at least this value. It starts at 0 until an
     * offers response supplies a threshold.
     */
    private int errorSeverityLevel;

    /**
     * Volatile because getBaseQueryJsonBodyBuilder also runs off the main thread, e.g. through
     * sendClientError from the HTTP callback. A null value makes request bodies carry the Android
     * id instead.
     */
    volatile String gaid;
    /**
     * Updated only when the lookup returns an id, and sent as the string "true" or "false" under
     * ad_id_opted_out.
     */
    volatile boolean limitAdTracking;

    /**
     * Never null: an empty string stands in when Settings returns no value.
     */
    private String androidId;

    /**
     * Base of every impression URL; starts from the base URL plus TRACKINGS and is replaced by the
     * trackingUrl of each successful offers response.
     */
    String trackingUrl;

    /**
     * Offers responses and failures are posted to this handler, so listeners and the URL and
     * threshold updates all run on its thread.
     */
    private final Handler handler;

    /** stores whether we've already fetched the gaid **/
    private boolean gaidFetched;

    /**
     * Sets the default endpoints from the configured base URL and reads the Android id once; later
     * requests reuse these values.
     */
    @SuppressLint("HardwareIds")
    ApiHelperImpl(Handler handler) {
        this.handler = handler;
        errorReportingUrl = DraraTixProperties.getBaseUrl() + CLIENT_ERROR_CAPTURE_SERVER_PATH;
        trackingUrl = DraraTixProperties.getBaseUrl() + TRACKINGS;

        String androidId = Settings.Secure.getString(DraraTixHelper.getContext().getContentResolver(),
            Settings.Secure.ANDROID_ID
        );
        // Normalising null here lets request bodies put androidId without a null check.
        this.androidId = (androidId == null) ? "" : androidId;
    }

    /**
     * Adds the optional post-view values to the caller's map and sends the offers request, first
     * resolving the advertising id if that has not happened yet.
     */
    @Override
    public void requestOffers(
        final Map<String, String> requestParams,
        final List<DraraTixReward> rewards,
        final String context,
        String offerIdHash,
        String viewingId,
        String lastPromiseToken,
        final OnComplete<OffersAvailableResponse> listener,
        final OnOffersAvailableBaseImpl onOffersAvailableListener,
        final DraraTixOfferHolder.OnCanShowAdListener onCanShowAdListener
    ) {
        Utils.assertRunningOnMainThread();

        // Each optional value is added only when non-null and written into the caller's own map,
        // so the entries remain in that map after the call.
        if (offerIdHash != null) {
            requestParams.put(ApiHelperImpl.POST_VIEW_OFFER_ID_HASH, offerIdHash);
        }

        if (viewingId != null) {
            requestParams.put(ApiHelperImpl.POST_VIEW_VIEWING_ID, viewingId);
        }

        if (lastPromiseToken != null) {
            requestParams.put(ApiHelperImpl.POST_LAST_PROMISE_TOKEN, lastPromiseToken);
        }

        // Until one lookup has completed, each request waits for an asynchronous lookup of the
        // advertising id. Afterwards requests are sent at once using the stored value.
        if (!gaidFetched) {

            final OnGaidFetchedListener gaidFetchedListener = new OnGaidFetchedListener() {
                @Override
                public void onGaidFetched() {
                    // Set before sending so that later requestOffers calls skip the lookup.
                    ApiHelperImpl.this.gaidFetched = true;
                    sendOffersAvailableRequest(requestParams, rewards, context, listener, onOffersAvailableListener, onCanShowAdListener);
                }
            };

            Utils.assertRunningOnMainThread();

            FetchGAIDTask task = new FetchGAIDTask(DraraTixHelper.getContext(),
                    new FetchGAIDTask.FetchGAIDListener() {
                        @Override
                        public void onResult(String gaid, boolean isLimitAdTrackingEnabled) {
                            Utils.assertRunningOnMainThread();
                            // A null result clears any earlier id so that bodies fall back to the
                            // Android id. limitAdTracking keeps its previous value in that case.
                            if (gaid != null) {
                                ApiHelperImpl.this.gaid = gaid;
                                ApiHelperImpl.this.limitAdTracking = isLimitAdTrackingEnabled;
                            } else {
                                ApiHelperImpl.this.gaid = null;
                            }
                            // The request is built and sent only from here, after gaid holds the
                            // lookup result.
                            gaidFetchedListener.onGaidFetched();
                        }
                    });

            // Lazily create the shared background executor
            DependencyHolder dependencyHolder = DependencyHolder.getInstance();
            // The executor is created on first use and stored in DependencyHolder so other code
            // can share it. With one thread, queued tasks run one after another.
            if (dependencyHolder.backgroundExecutor == null) {
                dependencyHolder.backgroundExecutor = Executors.newSingleThreadExecutor();
            }
            task.executeOnExecutor(dependencyHolder.backgroundExecutor);
        } else {
            sendOffersAvailableRequest(requestParams, rewards, context, listener, onOffersAvailableListener, onCanShowAdListener);
        }
    }

    /**
     * Assembles the offers request body in this order: base fields, caller params, rewards,
     * permissions, preloaded offers, context. A later put overwrites any earlier key with the same
     * name.
     */
    private void sendOffersAvailableRequest(
        Map<String, String> params,
        final List<DraraTixReward> rewards,
        String context,
        final OnComplete<OffersAvailableResponse> listener,
        final OnOffersAvailableBaseImpl offersListener,
        final DraraTixOfferHolder.OnCanShowAdListener canShowListener
    ) {
        Utils.assertRunningOnMainThread();

        try {
            JSONObject json = getBaseQueryJsonBodyBuilder();
            // With a null params map nothing is sent, no listener is called and only an error is
            // logged.
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    // Null values are skipped, so a base field is never replaced with null.
                    if (entry.getValue() != null) {
                        json.put(entry.getKey(), entry.getValue());
                    }
                }

                // Rewards
                if (rewards != null) {
                    JSONArray rewardsArray = new JSONArray();

                    // Each reward becomes an object with stringified numbers, e.g. rewardId 3 and
                    // valueInDollars 0.5 become "3" and "0.5". The title is omitted when it is
                    // null.
                    for (DraraTixReward v : rewards) {
                        JSONObject rewardObject = new JSONObject();

                        if (v.title != null) {
                            rewardObject.put(PARAM_REWARDS_TITLE, v.title);
                        }
                        rewardObject.put(PARAM_REWARDS_REWARD_ID, String.valueOf(v.rewardId));
                        rewardObject.put(PARAM_REWARDS_VALUE_IN_DOLLARS, String.valueOf(v.valueInDollars));
                        rewardObject.put(PARAM_REWARDS_MAX_QUANTITY, String.valueOf(v.maxQuantity));

                        rewardsArray.put(rewardObject);
                    }

                    // Present whenever rewards is non-null, so an empty list sends an empty array.
                    json.put(PARAM_REWARDS, rewardsArray);
                }

                // Permissions listed in android manifest
                try {
                    // A missing package only drops the permissions key; the request is still sent.
                    List<String> permissions = Utils.getPermissionsListedInAndroidManifest(DraraTixHelper.getContext());
                    json.put(PARAM_PERMISSIONS, new JSONArray(permissions));
                } catch (PackageManager.NameNotFoundException e) {
                    DraraTixLog.d("Unable to get list of permissions from Android Manifest");
                }

                // Adds preloaded_offers only when the offer cache has entries. The boolean it
                // returns is not used here.
                addPreloadedOffers(json);
                if (context != null) {
                    json.put(PARAM_CONTEXT, context);
                }

                DraraTixLog.d("Requesting offer with: " + DraraTixProperties.getBaseUrl() + "embedded_offers/offers_available_json" + json.toString());
                HttpRequest request = HttpRequest.createPost(DraraTixProperties.getBaseUrl() + "embedded_offers/offers_available_json", json);

                // OkHttp calls these methods on a background thread, and every outcome is handed
                // to the handler before the listener sees it.
                request.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, final IOException e) {
                        Utils.assertRunningOnBackgroundThread();
                        DraraTixLog.e("Offers Available request failed.", e);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Status code 0 marks a transport failure for which no HTTP status
                                // exists.
                                listener.onFailure(0, e, offersListener, canShowListener);
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, final Response response) throws IOException {
                        Utils.assertRunningOnBackgroundThread();
                        // The body is read before the status check and only once, because it can
                        // be consumed a single time.
                        final String responseBody = response.body().string();

                        // A non-2xx status reports the HTTP code and message to the listener and
                        // skips parsing.
                        if (!response.isSuccessful()) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Exception e = new Exception(response.message());
                                    DraraTixLog.e("Offers Available response is NOT successful.", e);
                                    listener.onFailure(response.code(), e, offersListener, canShowListener);
                                }
                            });
                            return;
                        }

                        try {
                            // Parsing happens on the background thread; only the finished result
                            // is posted to the handler.
                            final OffersAvailableResponse availableResponse = OffersAvailableResponse.fromJson(responseBody);

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    DraraTixLog.longDebugLog("Successfully received a response: " + responseBody);

                                    // These fields are replaced before onSuccess runs, so anything
                                    // the listener sends afterwards uses the new endpoints and
                                    // threshold.
                                    errorSeverityLevel = availableResponse.errorSeverityLevel;
                                    trackingUrl = availableResponse.trackingUrl;
                                    errorReportingUrl = availableResponse.errorReportingEndpoint;

                                    listener.onSuccess(availableResponse, response, offersListener, canShowListener);
                                }
                            });
                        } catch (final JSONException e) {
                            DraraTixLog.e(e);
                            // Called from the background thread with severity 4, which is reported
                            // only if it is at least the current errorSeverityLevel.
                            sendClientError(DraraTixErrorType.HYPRErrorTypeJSONParsingFailure, "There was an error parsing the JSON object", 4);

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    DraraTixLog.e("Offers Available response is NOT successful.", e);
                                    listener.onFailure(response.code(), e, offersListener, canShowListener);
                                }
                            });
                        }
                    }
                });
            } else {
                DraraTixLog.e("Error setting up request parameters for request");
            }
        } catch (JSONException e) {
            // Only the JSON building above can throw this; the request itself is not sent in that
            // case.
            Utils.assertThisShouldNeverBeCalled(e.getMessage());
        }
    }

    /**
     * Sends a tracking request to trackingUrl + impressionType and ignores the outcome apart from
     * logging a transport failure.
     */
    @Override
    public void sendTrackImpression(String impressionType,
                                    String offer,
                                    String imageUrl,
                                    int imageWidth,
                                    int imageHeight,
                                    int imageX,
                                    int imageY) {
        Utils.assertRunningOnMainThread();

        try {
            JSONObject json = getBaseQueryJsonBodyBuilder();
            if (offer != null) {
                json.put(PARAM_OFFER, offer);
            }

            // Image geometry is sent only together with an image URL, with each int written as a
            // decimal string, e.g. 320 becomes "320".
            if (imageUrl != null) {
                json.put(PARAM_IMAGE_URL, imageUrl);
                json.put(PARAM_IMAGE_WIDTH, Integer.toString(imageWidth));
                json.put(PARAM_IMAGE_HEIGHT, Integer.toString(imageHeight));
                json.put(PARAM_IMAGE_X, Integer.toString(imageX));
                json.put(PARAM_IMAGE_Y, Integer.toString(imageY));
            }

            // The catch below also covers an IllegalArgumentException thrown while the request is
            // created from trackingUrl.
            HttpRequest.createPost(trackingUrl + impressionType, json).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    DraraTixLog.e("Error sending tracking impression.", e);
                }

                // The response is ignored, so a non-2xx status goes unnoticed.
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    response.body().close();
                }
            });
        } catch (JSONException | IllegalArgumentException e) {
            Utils.assertThisShouldNeverBeCalled("Firing tracking url, " + trackingUrl + ", failed with error msg - " + e.getMessage());
        }
    }

    /**
     * Reports a visited web-view URL together with its viewing id, without notifying any caller.
     */
    @Override
    public void sendTrackWebViewImpression(String tab, String viewingId) {
        Utils.assertRunningOnMainThread();

        try {
            JSONObject json = getBaseQueryJsonBodyBuilder();
            json.put(PARAM_URL, tab);
            json.put(ApiHelperImpl.PARAM_VIEWING_ID, viewingId);

            HttpRequest.createPost(DraraTixProperties.getBaseUrl() + "web_traffic_url_visits/create", json).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    DraraTixLog.e("Error sending tracking webview impression.", e);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Any response, including a non-2xx status, reaches this log line because the
                    // status is not checked.
                    DraraTixLog.d("Successfully sent WebView impression pixel.");
                    response.body().close();
                }
            });
        } catch (JSONException e) {
            Utils.assertThisShouldNeverBeCalled(e.getMessage());
        }
    }

    /**
     * Builds the body for a player request. Returns null if JSON building fails.
     */
    @Override
    public JSONObject getPlayerRequestBody(String offerIdHash, String customTransactionId, String rewardToken) {
        JSONObject json = null;
        Utils.assertRunningOnMainThread();

        try {
            // These properties are copied in last by putAllParams, so they overwrite base fields
            // that use the same names.
            HashMap<String, String> params = DependencyHolder.getInstance().draraTixProperties.cloneRequiredInformation();

            // build post-body
            json = getBaseQueryJsonBodyBuilder();
            if (offerIdHash != null) {
                // The offer id gets a "video-" prefix, e.g. "abc" is sent as "video-abc".
                json.put(ApiHelperImpl.PARAM_OFFER, "video-" + offerIdHash);
            }

            if (customTransactionId != null) {
                json.put(ApiHelperImpl.PARAM_PARTNER_CODE, customTransactionId);
            }

            if (rewardToken != null) {
                json.put(ApiHelperImpl.PARAM_REWARD_TOKEN, rewardToken);
            }

            Utils.assertRunningOnMainThread();
            Map<String, OfferCacheEntity> availableOffers = DependencyHolder.getInstance().offerCache.getOfferCacheMap();

            // Only the requested offer's cached state is added, as a one-element preloaded_offers
            // array. The false flag means its XML tag is included according to
            // relayForCatalogFrame.
            if (availableOffers != null && availableOffers.size() > 0) {
                if (availableOffers.containsKey(offerIdHash)) {
                    OfferCacheEntity offerCacheEntity = availableOffers.get(offerIdHash);
                    if (offerCacheEntity != null) {
                        putPreloadedOffer(json, offerIdHash, offerCacheEntity, false);
                    }
                }
            }

            // Add the required information
            putAllParams(json, params);
        } catch (JSONException e) {
            Utils.assertThisShouldNeverBeCalled(e.getMessage());
            json = null;
        }

        return json;
    }

    /**
     * Returns the player body as an ampersand-joined, URL-encoded query string, for use where form
     * data is needed instead of JSON.
     */
    @Override
    public String getPlayerRequestBodyString(String offerIdHash, String customTransactionId, String rewardToken) {
        Utils.assertRunningOnMainThread();
        JSONObject json = getPlayerRequestBody(offerIdHash, customTransactionId, rewardToken);
        String postBody = null;
        // Pairs are joined with "&", e.g. ["a=1", "b=2"] becomes "a=1&b=2".
        try {
            // flatten the json object into query string compliant name/value pairs
            postBody = TextUtils.join("&", flattenToQueryPairs(null, json));
        } catch (JSONException e) {
            Utils.assertThisShouldNeverBeCalled(e.getMessage());
        }

        return postBody;
    }

    /**
     * Flattens the {@link JSONObject} into the query-string format.
     * Nested objects are written as key[subKey] and array values as key[].
     *
     * e.g. {
     *  details: { "name": "example", "size": "1" },
     *  messageList: [ "message 1", "message 2" ]
     * }
     *
     * flattened to
     *
     * details[name]=example
     * details[size]=1
     * messageList[]=message 1
     * messageList[]=message 2
     *
     *
     * @param key The key for the json object which is used to append onto the path
     * @param json The json object is either the initial json object or the nested json object underneath the key.
     * @return The URL encoded "key=value" pairs of the flattened json object.
     */
    private List<String> flattenToQueryPairs(String key, Object json) throws JSONException {

        // The key is null only at the top level. Each recursive call receives the path built so
        // far.
        List<String> parsedId = new ArrayList<>();

        if (json instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) json;
            Iterator<String> iter = jsonObject.keys();
            while (iter.hasNext()) {
                String eachKey = iter.next();
                Object obj = jsonObject.get(eachKey);

                // Nested keys become bracketed paths, e.g. carrier_data holding
                // mobile_country_code yields carrier_data[mobile_country_code].
                if (key != null) {
                    // is a nested query object so put brackets around it
                    eachKey = String.format("%s[%s]", key, eachKey);
                }
                parsedId.addAll(flattenToQueryPairs(eachKey, obj));
            }
        } else if (json instanceof JSONArray) {
            JSONArray ja = (JSONArray)json;
            for (int i=0 ; i < ja.length(); i++) {
                // Every element shares the key with "[]" appended. An object inside an array nests
                // further, e.g. preloaded_offers[][identifier]=... for each cached offer.
                parsedId.addAll(flattenToQueryPairs(String.format("%s[]", key), ja.get(i)));
            }
        } else {
            // Leaves are turned into strings with String.valueOf, so a boolean becomes "true" or
            // "false" before URL encoding.
            parsedId.add(new QueryStringPair(key, String.valueOf(json)).getURLEncodedValueWithEncoding());
        }

        return parsedId;
    }

    /**
     * Builds the base request body with the device and SDK information.
     * @return the base request body
     * @throws JSONException
     */
    public JSONObject getBaseQueryJsonBodyBuilder() throws JSONException {
        // Returns a new object on every call, so each caller can add its own keys without
        // affecting other requests.
        JSONObject returnObject = new JSONObject();
        returnObject.put(ApiHelperImpl.PARAM_DISTRIBUTORID, DraraTixHelper.getInstance().getDistributorId());
        returnObject.put(ApiHelperImpl.PARAM_PROPERTYID, DraraTixHelper.getInstance().getPropertyId());
        returnObject.put(ApiHelperImpl.PARAM_UID, DraraTixHelper.getInstance().getUserId());
        // The SDK version is sent as a fixed string.
        returnObject.put(ApiHelperImpl.PARAM_MSDKV, "154");
        returnObject.put(ApiHelperImpl.PARAM_DEVICE_OS_VERSION, Build.VERSION.RELEASE);
        returnObject.put(ApiHelperImpl.PARAM_DEVICE_TYPE, "android");
        returnObject.put(ApiHelperImpl.PARAM_DEVICE_MODEL, Build.MODEL);
        returnObject.put(ApiHelperImpl.PARAM_CONNECTION_TYPE, DraraTixConnection.getInstance().getConnectionTypeForRequest(DraraTixHelper.getContext()));
        returnObject.put(ApiHelperImpl.PARAM_BUNDLE_ID, DraraTixHelper.getContext().getPackageName());
        // Stored as a JSON boolean, unlike most fields, which are strings.
        returnObject.put(ApiHelperImpl.PARAM_SUPPORTS_MULTIWINDOW, Utils.doesAppSupportMultiWindow(DraraTixHelper.getContext()));

        // add gaid into body if not null, otherwise add android id
        if (gaid != null) {
            // Only the advertising id branch sends the opt-out flag. The Android id branch sends
            // neither field.
            returnObject.put(PARAM_GAID, gaid);
            returnObject.put(PARAM_AD_ID_OPTED_OUT, String.valueOf(limitAdTracking));
        } else {
            returnObject.put(PARAM_ANDROID_ID, androidId);
        }

        // The carrier_data object is added only when the SIM is ready, otherwise the key is
        // absent.
        if (DependencyHolder.getInstance().getTelephonyManagerWrapper().getSimState() == TelephonyManager.SIM_STATE_READY) {

            String carrierName = DependencyHolder.getInstance().getTelephonyManagerWrapper().getNetworkOperatorName();
            String networkOperator = DependencyHolder.getInstance().getTelephonyManagerWrapper().getNetworkOperator();

            String mnc = null;
            String mcc = null;
            // The first three characters become the MCC and the rest the MNC, e.g. "12345" gives
            // mcc "123" and mnc "45". An empty operator leaves both null.
            if (!TextUtils.isEmpty(networkOperator)) {
                mcc = networkOperator.substring(0, 3);
                mnc = networkOperator.substring(3);
            }

            String cellularRadioType;
            // Maps the telephony network type to a readable label. Any value not listed, including
            // newer types, is sent as "UNKNOWN".
            switch(DependencyHolder.getInstance().getTelephonyManagerWrapper().getNetworkType()) {
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    cellularRadioType = "CDMA - 1xRTT";
                    break;
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    cellularRadioType = "CDMA";
                    break;
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    cellularRadioType = "EDGE";
                    break;
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    cellularRadioType = "CDMA - eHRPD";
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    cellularRadioType = "CDMA - EvDo rev. 0";
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    cellularRadioType = "CDMA - EvDo rev. A";
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    cellularRadioType = "CDMA - EvDo rev. B";
                    break;
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    cellularRadioType = "GPRS";
                    break;
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                    cellularRadioType = "HSDPA";
                    break;
                case TelephonyManager.NETWORK_TYPE_HSPA:
                    cellularRadioType = "HSPA";
                    break;
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    cellularRadioType = "HSPA+";
                    break;
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                    cellularRadioType = "HSUPA";
                    break;
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    cellularRadioType = "iDEN";
                    break;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    cellularRadioType = "LTE";
                    break;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    cellularRadioType = "UMTS";
                    break;
                default:
                    cellularRadioType = "UNKNOWN";
                    break;
            }

            // A null mcc or mnc leaves that key out of carrier_data, because JSONObject.put with a
            // null value removes the mapping.
            JSONObject carrierData = new JSONObject();
            carrierData.put(PARAM_CARRIER_DATA_NAME, carrierName);
            carrierData.put(PARAM_CARRIER_DATA_MCC, mcc);
            carrierData.put(PARAM_CARRIER_DATA_MNC, mnc);
            carrierData.put(PARAM_CARRIER_DATA_TYPE, cellularRadioType);

            returnObject.put(PARAM_CARRIER_DATA, carrierData);
        }

        return returnObject;
    }

    /**
     * Sends a client error report with the recent log messages attached. Reports below the current
     * threshold, or sent before DraraTixHelper has an instance, are dropped without any request.
     */
    @Override
    public void sendClientError(DraraTixErrorType errorType, String errorMessage, int severityLevel) {
        // The URL is taken at call time, so a later change made by an offers response does not
        // affect a report already being built.
        String url = errorReportingUrl;
        String value = DraraTixLog.getLoggedMessages();
        JSONObject jsonBody;

        HttpRequest request = null;
        if (DraraTixHelper.getInstance() != null && severityLevel >= errorSeverityLevel) {
            try {
                // A null message is sent as the literal string "null".
                if (errorMessage == null) {
                    errorMessage = "null";
                }

                jsonBody = getBaseQueryJsonBodyBuilder();
                jsonBody.put("errorMessage", errorMessage);
                // The error type is sent as its enum ordinal, so reordering DraraTixErrorType
                // changes the numbers the server receives.
                jsonBody.put("errorTypeKey", Integer.toString(errorType.ordinal()));
                jsonBody.put("value", value);

            } catch (JSONException e) {
                Utils.assertThisShouldNeverBeCalled(e.getMessage());
                return;
            }

            request = HttpRequest.createPost(url, jsonBody);
            // An IllegalArgumentException from enqueue is logged instead of propagating to the
            // caller.
            try {
                request.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        DraraTixLog.e(e.getMessage(), e);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (response.isSuccessful()) {
                            DraraTixLog.d("Successfully sent client error captures");
                        } else {
                            DraraTixLog.e("Failed to make http request. response: " + response.toString());
                        }
                        response.body().close();
                    }
                });
            } catch (IllegalArgumentException e) {
                DraraTixLog.e("Error sending client error capture - " + e.getMessage());
            }
        }
    }

    /**
     * Posts an offer completion. Unlike offers requests, the callback is invoked directly on the
     * HTTP thread, not posted to the handler.
     */
    @Override
    public void sendOfferCompletionRequest(String uid, String rewardToken, String token, String viewing_id, String distributorId, final OnComplete<Boolean> callback) {
        // With no DraraTixHelper instance nothing is sent and the callback is never invoked.
        if (DraraTixHelper.getInstance() != null) {
            HttpRequest request = null;
            JSONObject json;

            try {
                json = getBaseQueryJsonBodyBuilder();
                json.put("uid", uid);
                json.put("reward_token", rewardToken);
                json.put("token", token);
                json.put("viewing_id", viewing_id);
                // Sent in addition to the base body's distributorid key, so the body carries both
                // spellings.
                json.put("distributorId", distributorId);
            } catch (JSONException e) {
                Utils.assertThisShouldNeverBeCalled(e.getMessage());
                return;
            }

            request = HttpRequest.createPost(DraraTixProperties.getBaseUrl() + "/offer_completion/complete", json);
            request.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    DraraTixLog.e(e.getMessage(), e);
                    callback.onFailure(0, e, null, null);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.isSuccessful()) {
                        DraraTixLog.d("Successfully sent offer completion request");

                        // A 202 status still counts as success for the callback, but it is also
                        // reported as a client error with severity 5.
                        if (response.code() == 202) {
                            sendClientError(
                                DraraTixErrorType.HYPRErrorTypePostOfferQuestionsNotSupported,
                                "202 response from offer completion request.",
                                5
                            );
                        }

                        callback.onSuccess(true, response, null, null);
                    } else {
                        DraraTixLog.e("Failed to make http request. response: " + response.toString());
                        callback.onFailure(response.code(), new Exception(response.message()), null, null);
                    }
                    response.body().close();
                }
            });
        }
    }

    /**
     * Appends one preloaded_offers entry for each non-null cached offer. Returns true whenever the
     * cache is non-empty, even if every entry was null.
     */
    private static boolean addPreloadedOffers(JSONObject json) {
        Utils.assertRunningOnMainThread();

        boolean preloadedOffers = false;
        Map<String, OfferCacheEntity> availableOffers = DependencyHolder.getInstance().offerCache.getOfferCacheMap();

        if (availableOffers != null && availableOffers.size() > 0) {
            // Array of objects for each offer
            for (Map.Entry<String, OfferCacheEntity> entry : availableOffers.entrySet()) {
                OfferCacheEntity offerCacheEntity = entry.getValue();

                if (offerCacheEntity != null) {
                    // True selects relayForOffersAvailable as the flag that decides whether the
                    // offer's XML tag is sent.
                    putPreloadedOffer(json, entry.getKey(), offerCacheEntity, true);
                }
            }
            preloadedOffers = true;
        }

        return preloadedOffers;
    }

    /**
     * Builds one offer's cache report and appends it to json's preloaded_offers array, creating
     * the array on the first call.
     */
    private static void putPreloadedOffer(JSONObject json, String offerKey, OfferCacheEntity offerCacheEntity, boolean sendFromOffersAvailable) {
        Utils.assertRunningOnMainThread();

        JSONObject preloadedOffer = new JSONObject();
        try {
            preloadedOffer.put(PARAM_PRELOADED_OFFERS_IDENTIFIER, offerKey);
            // Booleans are sent as "1" or "0".
            preloadedOffer.put(PARAM_PRELOADED_OFFERS_PARSED, Integer.toString(offerCacheEntity.parsed ? 1 : 0));
            preloadedOffer.put(PARAM_PRELOADED_OFFERS_TAG_DOWNLOAD_FAILURES, Integer.toString(offerCacheEntity.tagDownloadFailures));

            // Parse failures are reported only when no tag download failed.
            if (offerCacheEntity.tagDownloadFailures == 0) {
                preloadedOffer.put(PARAM_PRELOADED_OFFERS_TAG_PARSE_FAILURES, Integer.toString(offerCacheEntity.tagParseFailures));
            }

            // Send the video duration
            if (offerCacheEntity.videoDuration != 0) {
                // Milliseconds are converted to whole seconds, rounded down, e.g. 15500 ms becomes
                // "15". A zero duration omits the key.
                preloadedOffer.put(PARAM_PRELOADED_OFFERS_VIDEO_DURATION, Long.toString(TimeUnit.MILLISECONDS.toSeconds(offerCacheEntity.videoDuration)));
            }

            // Send the skip offset
            if (offerCacheEntity.skipOffset != 0) {
                preloadedOffer.put(PARAM_PRELOADED_OFFERS_VIDEO_SKIP_SECONDS, Long.toString(TimeUnit.MILLISECONDS.toSeconds(offerCacheEntity.skipOffset)));
            }

            // Put the clickthrough information.
            if (offerCacheEntity.clickThroughUrl != null) {
                preloadedOffer.put(PARAM_PRELOADED_OFFERS_CLICK_THROUGH_URL, offerCacheEntity.clickThroughUrl);
            }

            // Click tracking URLs are sent as an array, and only when at least one exists.
            if (offerCacheEntity.vastVideoTracking != null &&
                (offerCacheEntity.vastVideoTracking.clicks != null && offerCacheEntity.vastVideoTracking.clicks.size() > 0)) {

                preloadedOffer.put(PARAM_PRELOADED_OFFERS_CLICK_TRACKING_URL, new JSONArray(offerCacheEntity.vastVideoTracking.clicks));
            }

            // The XML tag is relayed according to the request type: offers-available requests
            // check relayForOffersAvailable, and player requests check relayForCatalogFrame.
            if (offerCacheEntity.vastXmlTag != null &&
                ((sendFromOffersAvailable && offerCacheEntity.relayForOffersAvailable) ||
                (!sendFromOffersAvailable && offerCacheEntity.relayForCatalogFrame))) {

                preloadedOffer.put(PARAM_PRELOADED_OFFERS_XML_TAG, offerCacheEntity.vastXmlTag);
            }

            // Asset details are sent only when the offer's main asset is in the asset cache.
            if (DependencyHolder.getInstance().offerCache.getAssetCacheMap().get(offerCacheEntity.assetKey) != null) {
                AssetCacheEntity assetCacheEntity = DependencyHolder.getInstance().offerCache.getAssetCacheMap().get(offerCacheEntity.assetKey);

                // The parse date and asset status are sent only for parsed offers. The size and
                // cache date below need a completed cache.
                if (offerCacheEntity.parsed) {
                    preloadedOffer.put(PARAM_PRELOADED_OFFERS_LAST_PARSE_DATE, offerCacheEntity.lastParseDate);
                    preloadedOffer.put(PARAM_PRELOADED_OFFERS_ASSET_COMPLETE, Integer.toString(assetCacheEntity.cacheComplete ? 1 : 0));
                    preloadedOffer.put(PARAM_PRELOADED_OFFERS_ASSET_CACHING_FAILURES, Integer.toString(assetCacheEntity.assetCachingFailures));
                }
                if (assetCacheEntity.cacheComplete) {
                    preloadedOffer.put(PARAM_PRELOADED_OFFERS_ASSET_SIZE, Long.toString(assetCacheEntity.length));
                    preloadedOffer.put(PARAM_PRELOADED_OFFERS_LAST_CACHE_DATE, assetCacheEntity.lastCacheDate);
                }
            }

            // When enabled, each of the offer's asset keys is looked up in the asset cache and
            // those found are reported with their URL, size, completion and failure count.
            if (offerCacheEntity.reportCachedAssets) {
                JSONArray cachedAssets = new JSONArray();
                for (String assetKey : offerCacheEntity.assetKeys) {
                    JSONObject cachedAsset = new JSONObject();
                    AssetCacheEntity assetCacheEntity = DependencyHolder.getInstance().offerCache.getAssetCacheMap().get(assetKey);
                    if (assetCacheEntity == null) {
                        continue;
                    }
                    cachedAsset.put(PARAM_PRELOADED_OFFERS_CACHED_ASSETS_KEY, assetKey);
                    cachedAsset.put(PARAM_PRELOADED_OFFERS_CACHED_ASSETS_URL, assetCacheEntity.assetUrl);
                    cachedAsset.put(PARAM_PRELOADED_OFFERS_CACHED_ASSETS_SIZE, Long.toString(assetCacheEntity.length));
                    cachedAsset.put(PARAM_PRELOADED_OFFERS_CACHED_ASSETS_COMPLETE, Integer.toString(assetCacheEntity.cacheComplete ? 1 : 0));
                    cachedAsset.put(PARAM_PRELOADED_OFFERS_CACHED_ASSETS_CACHING_FAILURE, Integer.toString(assetCacheEntity.assetCachingFailures));

                    cachedAssets.put(cachedAsset);
                }

                preloadedOffer.put(PARAM_PRELOADED_OFFERS_CACHED_ASSETS, cachedAssets);
            }

            // optJSONArray returns null when the key is missing. Otherwise the existing array is
            // extended, so three cached offers produce three elements.
            JSONArray preloadedOffers = json.optJSONArray(PARAM_PRELOADED_OFFERS);
            if (null == preloadedOffers) {
                preloadedOffers = new JSONArray();
            }

            preloadedOffers.put(preloadedOffer);
            json.put(PARAM_PRELOADED_OFFERS, preloadedOffers);
        } catch (JSONException e) {
            Utils.assertThisShouldNeverBeCalled(e.getMessage());
        }
    }

    /**
     * Copies non-null entries into json, overwriting any key that is already present.
     */
    private static void putAllParams(JSONObject json, Map<String, String> params) throws JSONException {
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (entry.getValue() != null) {
                json.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Called once the lookup result has been stored in gaid, so the offers request that follows
     * sees it.
     */
    public interface OnGaidFetchedListener {
        void onGaidFetched();
    }
}
