/*
 * Keeps one process-wide SDK entry point, built from distributor, property and user IDs, and hands
 * its API helper, offer holder, cache manager and MRAID preload manager to several dependency
 * holders. getInstance creates or reuses the instance, and the constructor fills shared static
 * fields. initialize loads the cache journal, and its callback reconciles the stored IDs, clears
 * the cache on a version change, saves the IDs and may request offers. IDs and serialized rewards
 * live in the private preferences file draratix_prefs_internal, so reinitialize can rebuild the
 * instance. processActivityResult turns results from the SDK's activities into listener callbacks
 * and follow-up offer requests.
 */
package com.draratix.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.AndroidRuntimeException;
import android.webkit.WebSettings;

import com.draratix.android.sdk.api.data.Offer;
import com.draratix.android.sdk.utility.DraraTixErrorType;
import com.draratix.android.sdk.utility.DraraTixLog;
import com.draratix.android.sdk.utility.DraraTixViewUtilities;
import com.draratix.android.sdk.utility.ManifestUtils;
import com.draratix.android.sdk.utility.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * <p>The main class to interact with the DraraTix SDK for Android.
 * This class is used to handle upstream and downstream interactions.
 * Static getInstance methods are used to retrieve instances of this class.
 * Once you have a handle to this class, you have access to a host of methods.
 * These methods are used to set user IDs, set rewards and set required user information.
 */

public class DraraTixHelper {

    /**
     * The integer representation to indicate that the offer was the cancelled.
     */
    public static final int OFFER_CANCELLED = 2;

    /**
     * The integer representation to indicate that the offer was the completed.
     */
    public static final int OFFER_COMPLETED = 1;
    /**
     * The integer representation to indicate that the player was directed to submit the required information.
     */
    public static final int REQUIRED_INFO_ENTERED = 3;
    /**
     * The integer representation to indicate that the player has navigated back from the required information screen.
     */
    public static final int REQUIRED_INFO_BACK_PRESS = 4;

    /**
     * The request code of activity results coming from the SDK.
     */
    public static final int DRARATIX_ACTIVITY_REQUEST_CODE = 17;

    /**
     * The internal singleton of this class.
     */
    private static DraraTixHelper instance;
    /**
     * The API helper used to communicate with the DraraTix backend.
     */
    private static ApiHelper apiHelper;
    /**
     * A manager responsible for all operations perstaining to DraraTix's cache.
     */
    static CacheManager cacheManager;
    /**
     * A weak reference to the presentation object,
     * kept weak to avoid holding up garbage collection.
     */
    static WeakReference<DraraTixPresentation> presentationRef;
    /**
     * The application's context.
     */
    static volatile Context context;
    /**
     * The object responsible for all operations pertaining to remotely served offers.
     */
    static DraraTixOfferHolder offerHolder;

    /**
     * Replaced by setUserId. The cache journal callback reads this field when it runs, so it sees
     * the latest ID rather than the one given at construction.
     */
    volatile String userId;
    /**
     * Becomes true only inside the cache journal callback. Until then, setUserId leaves stored-ID
     * reconciliation to that callback.
     */
    boolean cacheJournalLoaded;
    /**
     * Copy of the shouldPreCache argument to initialize. The cache journal callback reads it to
     * decide whether to request offers with the "start" API type.
     */
    boolean preCache;

    /**
     * A flag indicating whether the SDK has been initialized.
     * This value begins as false and gets set to true once initialization has finished.
     */
    private volatile boolean initialized = false;
    /**
     * The distributor ID.
     */
    final String distributorId;
    /**
     * A list of rewards for the user that ID has been linked to.
     */
    private List<DraraTixReward> rewards;
    /**
     * The property ID.
     */
    final String propertyId;

    /**
     * The current user agent for the SDK. Null below API level 19, empty if the WebView
     * could not provide one.
     */
    private final String userAgent;

    /**
     * Manager of MRAID pre-loading.
     */
    private final MraidPreloadManager mraidPreloadManager;

    /**
     * The private constructor of create an instance of DraraTixHelper
     *  @param distributorId ID of the distributor
     * @param propertyId ID of the property
     * @param userId ID for the user of the host application
     * @param draraTixOfferHolder holder of the remotely served offers
     * @param vastOfferProcessor API helper used to communicate with the backend
     * @param cacheManager manager of the cache
     */
    private DraraTixHelper(String distributorId, String propertyId, String userId,
                         DraraTixOfferHolder draraTixOfferHolder, ApiHelper vastOfferProcessor, CacheManager cacheManager) {
        // Checks run in the order user, distributor, property, so when several IDs are empty the
        // message names the first one checked. TextUtils.isEmpty treats null and an empty string
        // alike.
        Utils.assertRunningOnMainThread();
        if (TextUtils.isEmpty(userId)) {
            throw new IllegalArgumentException("User Id cannot be null or empty.");
        }

        if (TextUtils.isEmpty(distributorId)) {
            throw new IllegalArgumentException("Distributor ID cannot be null or empty.");
        }

        if (TextUtils.isEmpty(propertyId)) {
            throw new IllegalArgumentException("Property ID cannot be null or empty.");
        }

        this.distributorId = distributorId;
        this.propertyId = propertyId;
        this.userId = userId;
        // Reads the static context, so it must be assigned before construction. getInstance and
        // reinitialize both assign it right before building an instance.
        userAgent = loadUserAgent(context);
        rewards = new ArrayList<>();


        // These statics are shared by every instance and by the static processActivityResult, so
        // building a new instance replaces the dependencies the previous one used.
        DraraTixHelper.cacheManager = cacheManager;
        apiHelper = vastOfferProcessor;
        offerHolder = draraTixOfferHolder;

        // The preload manager is bound to the handler from the activity DependencyHolder and is
        // later passed to the dependency holders in initialize.
        mraidPreloadManager = new MraidPreloadManager(
                com.draratix.android.sdk.activity.DependencyHolder.getInstance().getHandler());
    }

    /**
     * @param context       A context of the host application
     * @param distributorId ID of the distributor
     * @param propertyId    ID of the property
     * @param userId        ID for the user of the host application
     * @param shouldPreCache Whether or not to start a precache on initialization.
     * @return DraraTixHelper (BE SURE TO USE THIS VALUE)
     * @throws IllegalArgumentException distributorId can't be null, propertyId can't be null
     * @see #getInstance(Context, String, String, String)
     */
    public static synchronized DraraTixHelper getInstance(final Context context,
                                                        final String distributorId,
                                                        final String propertyId,
                                                        final String userId,
                                                        final boolean shouldPreCache)
            throws IllegalArgumentException {
        Utils.checkRunningOnMainThread(); // To avoid threading errors

        // Only null is rejected here; the constructor rejects empty IDs afterwards.
        if (context == null || distributorId == null || propertyId == null || userId == null) {
            throw new IllegalArgumentException("context, distributorId, userId and propertyId must be non-null");
        }

        // Mode 0 is Context.MODE_PRIVATE. The stored IDs are written by the cache journal callback
        // and by updateStoredIds, so they reflect the last instance whose journal finished
        // loading.
        SharedPreferences sp = context.getSharedPreferences("draratix_prefs_internal", 0);
        String savedDistributor = sp.getString("distributor_id", null);
        String savedProperty = sp.getString("property_id", null);
        String savedUser = sp.getString("user_id", null);

        // The existing instance is kept only when all three arguments equal the stored IDs.
        // Example: stored distributor d1 and a call with d2 builds a new instance, runs initialize
        // again and replaces the static dependencies. Repeating a call whose IDs are already
        // stored returns the existing instance, and shouldPreCache is then ignored.
        if (instance == null || !distributorId.equals(savedDistributor) || !propertyId
                .equals(savedProperty) || !userId.equals(savedUser)) {
            // Stores the application context rather than the caller's, so a passed activity is not
            // held by this static field.
            DraraTixHelper.context = context.getApplicationContext();
            instance = new DraraTixHelper(
                    distributorId, propertyId, userId,
                    DependencyHolder.getInstance().provideDraraTixOfferHolder(),
                    DependencyHolder.getInstance().provideApiHelper(),
                    DependencyHolder.getInstance().provideCacheManager());

            instance.initialize(shouldPreCache);
        }

        return instance;
    }

    /**
     * @param context       A context of the host application
     * @param distributorId ID of the distributor
     * @param propertyId    ID of the property
     * @param userId        ID for the user of the host application
     * @return DraraTixHelper (BE SURE TO USE THIS VALUE)
     * @throws IllegalArgumentException distributorId can't be null, propertyId can't be null
     * @see #getInstance(Context, String, String, String, boolean)
     */
    public static synchronized DraraTixHelper getInstance(final Context context,
                                                        final String distributorId,
                                                        final String propertyId,
                                                        final String userId)
            throws IllegalArgumentException {
        // Delegates with pre-caching on, so offers are requested once the cache journal has
        // loaded.
        return getInstance(context, distributorId, propertyId, userId, true);
    }

    /**
     * A getter for the singleton instance. If the singleton was never instantiated through a
     * call to #getInstance(Context, String, String, String), an error will print to the
     * log and the null singleton will be returned.
     *
     * @return An instance of DraraTixHelper. Can potentially be null.
     */
    public static synchronized DraraTixHelper getInstance() {
        // Never creates an instance; it only returns one built by the argument-taking getInstance
        // or by reinitialize.
        if (instance == null) {
            DraraTixLog.e("DraraTixHelper is uninitialized. Make sure you call " +
                    "getInstance with options first!");
        }
        return instance;
    }

    /**
     * This method is used to set the rewards as identified by your server.
     * The rewards are also stored in the shared preferences.
     *
     * @param rewards an array of DraraTixReward containing the rewards as identified by your server.
     * @see DraraTixReward
     */
    public void setRewards(DraraTixReward[] rewards) {
        Utils.checkRunningOnMainThread();

        // For a null array an editor is still obtained, but nothing is written or applied, and the
        // previous rewards stay in place.
        SharedPreferences.Editor editor = context.getSharedPreferences(
                "draratix_prefs_internal", 0).edit();

        if (rewards != null) {
            // Arrays.asList gives a fixed-size list backed by the caller's array. Later changes to
            // the array's elements show through getRewardsList, and the list cannot grow.
            this.rewards = Arrays.asList(rewards);

            int i = 0;
            for (DraraTixReward reward : this.rewards) {
                // If serialization throws, null is written for that index but the index still
                // advances, so stored positions stay aligned with the array.
                String serializedReward = null;

                try {
                    serializedReward = DraraTixReward.toJson(reward);
                } catch (JSONException e) {
                    DraraTixLog.e("Exception attemping to deserialize " +
                            "DraraTixReward from JSON String", e);
                }

                // Keys are indexed from zero. Two rewards are stored as draratix_rewards0 and
                // draratix_rewards1 with draratix_rewards_size 2, which reinitialize reads back in the
                // same order. Entries left from a longer earlier list are not removed but lie past
                // the stored size.
                editor.putString("draratix_rewards" + i++, serializedReward);
            }

            editor.putInt("draratix_rewards_size", i);
            // apply writes asynchronously; the in-memory list was already replaced above.
            editor.apply();
        }
    }

    /**
     * This is a getter that returns a list containing all of the rewards set using setRewards.
     *
     * @return The list of rewards instantiated objects that were a list or array.
     */
    public List<DraraTixReward> getRewardsList() {
        Utils.assertRunningOnMainThread();
        // Returns the stored list itself, not a copy, so it reflects the latest setRewards or
        // reinitialize.
        return rewards;
    }

    /**
     * This is a getter that returns an array of all of the rewards in the stored list.
     *
     * @return array containing DraraTixReward-s
     * @deprecated use {@link #getRewardsList()}
     */
    @Deprecated
    public DraraTixReward[] getRewards() {
        Utils.assertRunningOnMainThread();
        // Builds a new array on each call, so changes to the returned array do not reach the
        // stored list.
        return rewards == null ? new DraraTixReward[0] :
                rewards.toArray(new DraraTixReward[rewards.size()]);
    }

    /**
     * This method is used to forward on activity results from the activity which has been used to
     * present DraraTix SDK offer.
     *
     * @param activity    the activity that received the result
     * @param requestCode the request code for which this result is associated. Results are only
     *                    handled when it is 17, so we know that the activity result was from our SDK.
     * @param resultCode  indicates what the result of the offer was.
     * @param data        contains an offer, if resultCode == OFFER_COMPLETED
     * @param listener    listens to onOfferCompleted and onOfferCancelled callbacks
     */

    public static void processActivityResult(final Activity activity,
                                             int requestCode,
                                             int resultCode,
                                             final Intent data,
                                             final DraraTixListener listener) {
        Utils.assertRunningOnMainThread();

        // If the singleton was lost, it is rebuilt from stored preferences before the result is
        // handled, because apiHelper and offerHolder below are set by that construction.
        if (getInstance() == null) {
            DraraTixLog.w("DraraTixHelper instance is null.");
            reinitialize(activity);
        }

        // A missing offer holder in the activity DependencyHolder also triggers reinitialize,
        // whose initialize call sets that holder again.
        if (com.draratix.android.sdk.activity.DependencyHolder.getInstance().getDraraTixOfferHolder() == null) {
            String message = "DraraTixOfferHolder instance from DependencyHolder is null. This should " +
                    "never happen.";
            DraraTixLog.e(message);
            reinitialize(activity);
            Utils.assertThisShouldNeverBeCalled(message);
        }

        // The presentation is marked ready to show for every result, before the request-code
        // filter, so results with other codes still update it.
        if (presentationRef != null) {
            DraraTixPresentation prs = presentationRef.get();

            if (prs != null) {
                prs.readyToShow = true;
            }
        }

        // Only results with request code 17 come from the SDK's activities; all others stop here.
        if (requestCode != DRARATIX_ACTIVITY_REQUEST_CODE) {
            return;
        }

        DraraTixLog.v("Got a DraraTix result: " + resultCode);

        Offer offer = null;
        String viewingId = null;

        // The offer and viewing ID arrive as intent extras. With no intent both stay null, and the
        // viewing ID can be null even when an offer is present.
        if (data != null) {
            offer = (Offer)data.getSerializableExtra("&%&hyprmx_offerkey()*");
            viewingId = data.getStringExtra("draratix_viewing_id_key");
        } else {
            DraraTixLog.v("Data was NULL, no offer.");
        }

        // If we know the offer was completed but for some reason it's null, call it canceled and log the error
        if (resultCode == OFFER_COMPLETED && offer == null) {
            DraraTixLog.w("Offer completed but offer is null.\nSetting result code to \"Canceled\"");

            // A completed result without an offer is reported to the backend as an internal SDK
            // error and then handled as a cancellation. The listener therefore never gets
            // onOfferCompleted with a null offer.
            apiHelper.sendClientError(DraraTixErrorType.HYPRErrorTypeSDKInternalError,
                    "No offer object specified with \"offer completed\" result",
                    5);

            resultCode = OFFER_CANCELLED;
        }

        // Completed, cancelled and unknown codes all mark the offer as shown and may trigger a
        // post-view recheck before calling the listener, so the listener must be non-null for
        // them. The two required-information codes only call handleTransition, passing true only
        // for the back-press code, and never touch the listener.
        switch (resultCode) {
            case OFFER_COMPLETED:
                DraraTixLog.v("offer completed");
                offerHolder.offerHasBeenShown();
                recheckOffersAfterView(offer, viewingId);
                listener.onOfferCompleted(offer);
                break;
            case OFFER_CANCELLED:
                DraraTixLog.v("offer canceled");
                offerHolder.offerHasBeenShown();
                recheckOffersAfterView(offer, viewingId);
                listener.onOfferCancelled(offer);
                break;
            case REQUIRED_INFO_ENTERED:
                DraraTixViewUtilities.handleTransition(activity, null, false);
                break;
            case REQUIRED_INFO_BACK_PRESS:
                DraraTixViewUtilities.handleTransition(activity, null, true);
                break;
            // Any other code, for example 0, is handled exactly like a cancellation after a
            // warning.
            default:
                DraraTixLog.w("invalid result code: " + resultCode);
                DraraTixLog.v("offer canceled");
                offerHolder.offerHasBeenShown();
                recheckOffersAfterView(offer, viewingId);
                listener.onOfferCancelled(offer);
        }
    }

    /**
     * Used to get the {@link #distributorId} provided in the {@link #getInstance(Context, String, String, String)} method.
     *
     * @return returns distributorId that was set up in {@link #getInstance(Context, String, String, String)} method.
     */
    public String getDistributorId() {
        return distributorId;
    }

    /**
     * used to get the propertyId provided in the {@link #getInstance(Context, String, String, String)} method.
     *
     * @return returns propertyId that was set up in {@link #getInstance(Context, String, String, String)} method.
     */
    public String getPropertyId() {
        return propertyId;
    }

    /**
     * This method adds each entry of the map passed to the required information of the offer holder.
     *
     * @param hashMap expects a map with the key as the information's name and the value to be the information on the user.
     */
    public void setRequiredInformation(HashMap<String, String> hashMap) {
        Utils.assertRunningOnMainThread();
        // Each entry is forwarded separately to the offer holder, which keeps the values; this
        // method stores nothing itself.
        for (String key : hashMap.keySet()) {
            offerHolder.addToRequiredInformation(key, hashMap.get(key));
        }
    }

    /**
     * This method sets the user identifier.
     *
     * @param userId ID for the user of the host application
     */
    public void setUserId(String userId) {
        Utils.assertRunningOnMainThread();

        // The field is replaced first, so if the cache journal has not loaded yet, its callback
        // later reconciles and saves this new ID.
        this.userId = userId;

        // Once the journal has loaded, the change is reconciled at once: an ID that differs from
        // the stored one clears the cache and is saved.
        if (cacheJournalLoaded) {
            updateStoredIds(distributorId, this.userId);
        }

        // Runs whether or not the ID actually changed: the offer holder is told an offer was
        // shown, and the preload manager clears its preloaded MRAID offer.
        offerHolder.offerHasBeenShown();
        mraidPreloadManager.clearPreloadedMraidOffer(false);
    }

    /**
     * Interface for communicating back to the host application, as to what happened with the offer.
     *
     * @see #processActivityResult(Activity, int, int, Intent, DraraTixListener)
     */
    public interface DraraTixListener {

        /**
         * This is a callback, the user is informed that the offer has been completed.
         *
         * @param offer A data structure containing information about an offer
         */
        void onOfferCompleted(Offer offer);

        /**
         * This is a callback, the user is informed that the offer has been canceled.
         *
         * @param offer A data structure containing information about an offer
         */
        void onOfferCancelled(Offer offer);

        /**
         * This is a callback, to inform the user to not grant out any rewards.
         *
         * @deprecated
         */
        @Deprecated
        void onUserOptedOut();

        /**
         * This is a callback, to inform the user, no content is available.
         *
         * @deprecated
         */
        @Deprecated
        void onNoContentAvailable();

    }

    /**
     * This is the method we use to set up our singleton. It hands the dependencies to the
     * dependency holders and starts loading the cache journal.
     *  @param shouldPreCache Whether or not SDK initialization should start a pre-cache.
     */
    private void initialize(boolean shouldPreCache) {
        Utils.assertRunningOnMainThread();

        // Wiring happens before the platform check, so the holders point at this instance's
        // dependencies even when initialization stops early.
        DependencyHolder.getInstance().apiHelper = apiHelper;
        DependencyHolder.getInstance().cacheManager = cacheManager;
        DependencyHolder.getInstance().offerHolder = offerHolder;
        DependencyHolder.getInstance().mraidPreloadManager = mraidPreloadManager;

        com.draratix.android.sdk.vast.DependencyHolder.getInstance().setApiHelper(apiHelper);
        com.draratix.android.sdk.vast.DependencyHolder.getInstance().setCacheManager(cacheManager);

        com.draratix.android.sdk.utility.DependencyHolder.getInstance().setDraraTixOfferHolder(offerHolder);
        com.draratix.android.sdk.utility.DependencyHolder.getInstance().setApiHelper(apiHelper);

        com.draratix.android.sdk.api.data.DependencyHolder.getInstance().setApiHelper(apiHelper);

        // resetInstanceFields runs before the four setters below, so the values they set are the
        // last ones written.
        com.draratix.android.sdk.activity.DependencyHolder.getInstance().resetInstanceFields();
        com.draratix.android.sdk.activity.DependencyHolder.getInstance().setApiHelper(apiHelper);
        com.draratix.android.sdk.activity.DependencyHolder.getInstance().setDraraTixOfferHolder(offerHolder);
        com.draratix.android.sdk.activity.DependencyHolder.getInstance().setCacheManager(cacheManager);
        com.draratix.android.sdk.activity.DependencyHolder.getInstance().setMraidPreloadManager(mraidPreloadManager);

        // On an unsupported platform the method returns here. The cache journal is never loaded,
        // no offers are requested and initialized stays false.
        if (Utils.isBuildVersionUnsupported()) {
            DraraTixLog.i("Request failed because DraraTix SDK supports api 19 and " +
                    "above.");
            return;
        }

        // This local copy of the static context is used for the journal load and the manifest
        // checks.
        final Context context = DraraTixHelper.context;
        Utils.assertRunningOnMainThread();

        // Load cache journal from disk
        cacheManager.loadCacheJournalFromDisk(context, new CacheManager.CacheLoadListener() {
            // The callback reads the userId and preCache fields when it runs, not their values at
            // this call. It therefore sees later setUserId calls and the preCache assignment made
            // below.
            @Override
            public void onCacheJournalLoaded() {
                Utils.assertRunningOnMainThread();
                // Set first, so that setUserId calls from here on reconcile stored IDs themselves.
                cacheJournalLoaded = true;

                DraraTixLog.d("onCacheJournalLoaded");

                // First Time Bootstrap check to evaluate if the stored Distributor ID and UserID are
                // different.
                updateStoredIds(distributorId, userId);

                Utils.assertRunningOnMainThread();
                SharedPreferences sp = DraraTixHelper.context.getSharedPreferences("draratix_prefs_internal", 0);

                // Clear cache if the stored vast_cache_version is not equal to the current version, then store it.
                int cacheVersion = sp.getInt("vast_cache_version", 0);
                DraraTixLog.d("Saved DRARATIX_VAST_CACHE_VERSION: " + cacheVersion);
                DraraTixLog.d("Current DRARATIX_VAST_CACHE_VERSION: " + 1);
                // Example: a first run reads the default 0, which differs from 1, so the cache is
                // cleared and 1 is stored. Later runs read 1 and keep the cache.
                if (cacheVersion != 1) { // Bump this number on future cache changes
                    cacheManager.clearCache(getContext());
                    sp.edit().putInt("vast_cache_version", 1 /* BUMP VERSION ON FUTURE SCHEMA CHANGES */).apply();
                }

                // All three IDs are written here. In this code this is the only place the property
                // ID is stored, and getInstance and reinitialize depend on it to reuse or rebuild
                // the instance.
                DraraTixHelper.context.getSharedPreferences("draratix_prefs_internal", 0).edit()
                        .putString("distributor_id", distributorId)
                        .putString("property_id", propertyId)
                        .putString("user_id", userId).apply();

                // Offers are requested only after the journal has loaded, the IDs are reconciled
                // and the cache may have been cleared.
                if (preCache) {
                    offerHolder.requestOffers("start");
                }
            }
        });

        // Check setup in advance using helper methods
        preCache = shouldPreCache;
        // Missing manifest activities or permissions only produce warnings; initialization
        // continues.
        ManifestUtils.checkAndDisplayWarningForMissingActivities(context);
        ManifestUtils.checkAndDisplayWarningForMissingPermissions(context);

        DraraTixLog.d("Debuggable: " + ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0));

        // Initialization is ready
        initialized = true;
    }

    /**
     * Only the distributor and user IDs are compared, so a changed property ID alone never clears
     * the cache here. Example: stored user u1 and given u2 clears the cache and stores the given
     * distributor with u2. Given IDs equal to the stored ones change nothing.
     */
    private void updateStoredIds(String distributorId, String userId) {
        Utils.assertRunningOnMainThread();

        SharedPreferences sharedPreferences = context.getSharedPreferences("draratix_prefs_internal", 0);
        String storedDistributorId = sharedPreferences.getString("distributor_id", null);
        String storedUserId = sharedPreferences.getString("user_id", null);

        // A missing stored value reads as null and never equals, so the first call on a fresh
        // install clears the cache and stores the IDs.
        if (!distributorId.equals(storedDistributorId) || !userId.equals(storedUserId)) {
            // The cache is kept when the property ID is exactly 1111testcache1111, but the IDs are
            // still stored.
            if (propertyId != null && !propertyId.equals("1111testcache1111")) {
                cacheManager.clearCache(getContext());
            }
            sharedPreferences.edit().putString("distributor_id", distributorId).putString("user_id", userId).apply();
        }
    }

    /**
     * Called once per instance from the constructor, on the main thread.
     */
    private static String loadUserAgent(Context context) {
        Utils.assertRunningOnMainThread();

        String userAgent = "";

        try {
            // If we find Robolectric we're running in a unit test we can't use the user agent
            // from WebView.
            Class.forName("org.robolectric.Robolectric");
            userAgent = "RobolectricUserAgent"; // Set unit test value
        } catch (ClassNotFoundException e) {
            // WebSettings.getDefaultUserAgent is available from API 19. Any newline in its result
            // becomes a space, so the agent is a single line.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                try {
                    userAgent = WebSettings.getDefaultUserAgent(context).replace("\n", " ");
                } catch (AndroidRuntimeException androidRuntimeException) {
                    // The WebView could not provide a user agent; keep it empty.
                    DraraTixLog.e("WebView may have been updated while app was in session.");
                }
            } else {
                userAgent = null;
            }
        }

        return userAgent;
    }

    public String getUserAgent() {
        return userAgent;
    }

    /**
     * Null until getInstance or reinitialize first assigns the application context.
     */
    public static Context getContext() {
        return context;
    }

    /**
     * Returns the latest setUserId value, which may not be in preferences yet.
     */
    public String getUserId() {
        return userId;
    }

    /**
     * Used to reinitialize DraraTix's data from the stored IDs and rewards, in the event that it
     * is destroyed by the Android OS.
     *
     * @param activity context used to read the stored data.
     */
    protected static void reinitialize(Context activity) {
        DraraTixLog.d("Reinitializing DraraTix SDK.");

        // Without a context the stored data cannot be read, so nothing is rebuilt and the
        // singleton stays as it was.
        if (activity == null) {
            DraraTixLog.e("Activity passed in is null");
            return;
        }

        SharedPreferences sharedPreferences = activity.getSharedPreferences("draratix_prefs_internal", 0);
        String savedDistributorId = sharedPreferences.getString("distributor_id", null);
        String savedPropertyId = sharedPreferences.getString("property_id", null);
        String savedUserId = sharedPreferences.getString("user_id", null);

        // Stored distributor and property IDs are written only by a finished cache journal load,
        // so without them there is nothing to rebuild from. A missing stored user ID is not
        // checked here; the constructor then throws IllegalArgumentException.
        if (savedDistributorId == null || savedPropertyId == null) {
            DraraTixLog.e("savedDistributorId and savedPropertyId must not be null");
            return;
        }

        // Unlike getInstance, this always builds a new instance and always pre-caches.
        context = activity.getApplicationContext();
        instance = new DraraTixHelper(
                savedDistributorId, savedPropertyId, savedUserId,
                DependencyHolder.getInstance().provideDraraTixOfferHolder(),
                DependencyHolder.getInstance().provideApiHelper(),
                DependencyHolder.getInstance().provideCacheManager());
        instance.initialize(true);

        List<DraraTixReward> currentRewards = new ArrayList<>();

        // -1 means rewards were never stored. Both -1 and 0 leave the empty list the constructor
        // created.
        int rewardSize = sharedPreferences.getInt("draratix_rewards_size", -1);
        if (rewardSize > 0) {

            for (int i = 0; i < rewardSize; i++) {
                String sDraraTixReward = sharedPreferences.getString("draratix_rewards" + i, null);
                DraraTixReward reward = null;

                try {
                    // An entry that fails to parse is added as null, so the rebuilt list has
                    // exactly rewardSize elements in index order.
                    reward = DraraTixReward.fromJson(sDraraTixReward);
                } catch (JSONException e) {
                    DraraTixLog.e("Exception attempting to deserialize DraraTixReward from JSON String", e);
                }

                currentRewards.add(reward);
            }

            // Assigned directly rather than through setRewards, so preferences are not written
            // again.
            instance.rewards = currentRewards;
        }
    }

    private static void recheckOffersAfterView(Offer offer,
                                               String viewingId) {
        // Only VAST video offers trigger a follow-up request, with API type postViewRecheck, the
        // offer's id and the viewing ID from the result intent. A null offer or a missing
        // singleton skips it.
        if(offer != null && offer.type.equals("vast_video") && DraraTixHelper.getInstance() != null) {
            offerHolder.requestOffers("postViewRecheck", offer.id, viewingId);
        }
    }

    /**
     * This method returns true once the SDK has finished its initialization.
     *
     * @return boolean value indicating the status of this object's initialization
     */
    public boolean isInitialized() {
        // Set at the end of initialize, independent of the cache journal callback, so true does
        // not mean stored IDs were reconciled or offers were requested.
        return initialized;
    }

}
