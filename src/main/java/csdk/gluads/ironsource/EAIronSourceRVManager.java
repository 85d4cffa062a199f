/*
 * Manages one rewarded ad from the LevelPlay SDK that many placements share. Load and show
 * requests first check the frequency controller and the stored gems data, then drive that single
 * ad. The inner listener turns the ad's callbacks into placement events. Placements waiting on a
 * load sit in a synchronized set that each load result drains at once, so one result finishes
 * every waiting placement. The placement being shown is stored in both the base class and the
 * listener, so later callbacks can name it, and it is reset to "" after close or display failure.
 */
package csdk.gluads.ironsource;

import android.app.Activity;
import android.text.TextUtils;

import com.unity3d.mediation.LevelPlay;
import com.unity3d.mediation.LevelPlayAdError;
import com.unity3d.mediation.LevelPlayAdInfo;
import com.unity3d.mediation.rewarded.LevelPlayReward;
import com.unity3d.mediation.rewarded.LevelPlayRewardedAd;
import com.unity3d.mediation.rewarded.LevelPlayRewardedAdListener;

import csdk.gluads.FrequencyController;
import csdk.gluads.GemsDataUtil;
import csdk.gluads.Reward;
import csdk.gluads.max.EAPlacementListener;
import csdk.gluads.util.Common;
import csdk.gluads.util.ConfigUtil;
import csdk.gluads.util.JsonUtil;
import csdk.gluads.util.PlacementInfo;
import csdk.gluads.util.RewardUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

public class EAIronSourceRVManager extends EAIronSourceManagerBase {

    /**
     * Load callbacks read the outer manager's waiting set. Show, click and reward callbacks use
     * the placement stored through setShowingPlacement.
     */
    class RVListener extends EAPlacementListener implements LevelPlayRewardedAdListener {

        /**
         * Holds the controller passed in at construction; nothing here replaces it later.
         */
        private final AtomicReference<FrequencyController> mFrequencyController;

        public RVListener(FrequencyController frequencyController) {
            mFrequencyController = new AtomicReference<>(frequencyController);
        }

        private FrequencyController frequencyController()
        {
            return mFrequencyController.get();
        }

        @Override
        public void onAdLoaded(LevelPlayAdInfo levelPlayAdInfo) {
            // A synchronized set must be locked by hand while iterating, or a concurrent load()
            // adding to it could break the loop. Clearing inside the same lock means each
            // placement that joined this load gets exactly one loadFinished. For example, if A and
            // B both call load before the ad returns, one onAdLoaded sends loadFinished to both
            // and empties the set.
            synchronized (EAIronSourceRVManager.this.loadingPlacements) {
                for (String showingPlacement : EAIronSourceRVManager.this.loadingPlacements) {
                    EAIronSourceRVManager.this.sendPlacementEvent(showingPlacement, "loadFinished", null, null);
                }

                EAIronSourceRVManager.this.loadingPlacements.clear();
            }
        }

        @Override
        public void onAdLoadFailed(LevelPlayAdError ironSourceError) {
            // Drains the set the same way as onAdLoaded, but each waiting placement gets its own
            // exception wrapping the SDK error.
            synchronized (EAIronSourceRVManager.this.loadingPlacements) {
                for (String showingPlacement : EAIronSourceRVManager.this.loadingPlacements) {
                    IllegalStateException error = new IllegalStateException("Failed to show ad: " + ironSourceError.toString());
                    EAIronSourceRVManager.this.sendPlacementEvent(showingPlacement, "loadFinished", error, null);
                }

                EAIronSourceRVManager.this.loadingPlacements.clear();
            }
        }

        @Override
        public void onAdDisplayed(LevelPlayAdInfo levelPlayAdInfo) {
        }

        @Override
        public void onAdDisplayFailed(LevelPlayAdError ironSourceError, LevelPlayAdInfo levelPlayAdInfo) {
            // Read before the reset to "" below, so the event names the placement that tried to
            // show.
            String showingPlacement = showingPlacement();
            IllegalStateException error = new IllegalStateException("Failed to show ad: " + ironSourceError.toString());
            EAIronSourceRVManager.this.sendPlacementEvent(showingPlacement, "showFinished", error, null);
            EAIronSourceRVManager.this.setShowingPlacement("");
        }

        @Override
        public void onAdClicked(LevelPlayAdInfo levelPlayAdInfo) {
            EAIronSourceRVManager.this.sendPlacementEvent(
                    showingPlacement(),
                    "clicked", null, null);
        }

        @Override
        public void onAdClosed(LevelPlayAdInfo levelPlayAdInfo) {
            // Only closed ads count toward the cap; a display failure adds nothing. This has to
            // run before setShowingPlacement("") below, while the placement is still known.
            frequencyController().increaseCount(false, showingPlacement());

            EAIronSourceRVManager.this.sendPlacementEvent(
                    showingPlacement(),
                    "showFinished", null, null);

            EAIronSourceRVManager.this.setShowingPlacement("");
        }

        @Override
        public void onAdRewarded(LevelPlayReward levelPlayReward, LevelPlayAdInfo levelPlayAdInfo) {
            // The reward goes to whichever placement is showing when this callback runs. If it
            // arrives after onAdClosed has reset the value, the placement is "".
            EAIronSourceRVManager.this.mLog.d("REWARDED_INTERSTITIAL.REWARD",
                    "n", showingPlacement(), "reward");
            EAIronSourceRVManager.this.sendReward(
                    levelPlayReward.getName(),
                    levelPlayReward.getAmount(),
                    showingPlacement()
            );
        }
    }

    public EAIronSourceRVManager(
            Callable<Activity> activitySupplier,
            Map<String, String> configuration,
            Map<String, Object> extraInfo,
            String rewardsSeparator,
            Map<String, Object> rewards,
            boolean showMessageBoxOnError,
            boolean ignoreFrequencyCapping,
            boolean disableGlobalCapping,
            String adUnitId) {
        super(activitySupplier, configuration, extraInfo, showMessageBoxOnError);

        // Reward source stays "DEFAULT" when rewards is null or empty, and becomes "SDK (client)"
        // otherwise. internal_updateRewardList never changes it.
        mSeparator = rewardsSeparator;
        mRewards = new ConcurrentHashMap<>();
        loadingPlacements = Collections.synchronizedSet(new HashSet<>());
        mRewardSource = new AtomicReference<>("DEFAULT");

        if(rewards != null) {
            synchronized (mRewards) {
                mRewards.putAll(rewards);
            }
            mRewardSource.set(rewards.isEmpty() ? "DEFAULT" : "SDK (client)");
        }

        // The listener is created before the ad so it can be attached right away; it shares the
        // base class's frequency controller.
        mListener = new AtomicReference<>(new RVListener(frequencyController()));

        rewardedAd = new LevelPlayRewardedAd(adUnitId);
        rewardedAd.setListener(mListener.get());

        // When true, isLoaded skips both the local and the SDK placement caps. load and show still
        // check the local cap themselves.
        mIsLoadedIgnoreFrequencyCapping = ignoreFrequencyCapping;

        if(!disableGlobalCapping) {
            frequencyController().enableGlobalFrequencyCapping();
        }
    }

    @Override
    protected void setShowingPlacement(String newValue) {

        RVListener listener = mListener.get();

        // mListener is final but still null until the constructor assigns it, so an earlier call
        // only updates the base value.
        if(listener != null) {
            listener.setShowingPlacement(newValue);
        }

        super.setShowingPlacement(newValue);
    }

    private final LevelPlayRewardedAd rewardedAd;
    private final Set<String> loadingPlacements;

    private final String mSeparator;

    private final Map<String, Object> mRewards;

    private final AtomicReference<String> mRewardSource;

    private final AtomicReference<String> mGemsData = new AtomicReference<>();

    private final AtomicReference<String> mEncodedUserID = new AtomicReference<>();

    private final AtomicReference<RVListener> mListener;

    private final boolean mIsLoadedIgnoreFrequencyCapping;


    /**
     * Each reward gets a fresh id, the fixed network name "ironSource" and the type from adType().
     */
    private void sendReward(String name, int amount, String placement) {
        this.listener().onRewardReceived(new Reward(
                Common.uuid(),
                placement,
                "ironSource",
                adType(),
                name,
                amount));
    }

    /**
     * A placement counts as capped if either the local controller or the SDK reports its limit
     * reached.
     */
    private boolean isCapped(String placementName) {
        return frequencyController().isLimitReached(placementName) || LevelPlayRewardedAd.isPlacementCapped(placementName);
    }

    @Override
    protected String adType() {
        return "rewardedInterstitial";
    }

    @Override
    public void destroy() {
        // Detaching the listener first stops SDK callbacks from reaching a manager that is being
        // torn down.
        rewardedAd.setListener(null);
        super.destroy();
    }

    @Override
    public Reward getReward(String adUnitID, String name) {
        // Returns null when the name is missing or its entry is not a Map.
        synchronized (mRewards) {
            Object rew = mRewards.get(name);
            if (rew instanceof Map) {
                return RewardUtil.toReward(name, rew);
            }
            return null;
        }
    }

    @Override
    public boolean isLoaded(String adUnitID, String placementName, Map<String, Object> extraInfo) {
        // All three must hold: the SDK has an ad ready, gems data is non-empty, and the placement
        // is uncapped or capping is ignored. For example, a ready ad with no gems data still
        // reports false.
        return rewardedAd.isAdReady() && !TextUtils.isEmpty(mGemsData.get()) &&
                (mIsLoadedIgnoreFrequencyCapping || !isCapped(placementName));
    }

    @Override
    public void internal_updateRewardList(Map<String, Object> rewards) {
        // Clearing and refilling under one lock keeps getReward and show from seeing a
        // half-replaced table, which the map's own per-call safety cannot guarantee.
        synchronized (mRewards) {
            mRewards.clear();
            mRewards.putAll(rewards);
        }
    }

    @Override
    public void internal_setGemsData(String gemsData, Map<String, Object> extraInfo) {

        mLog.d("REWARDED_INTERSTITIAL.SET.GEMSDATA", "v", gemsData, "l", "ironSource");

        // A null value leaves all earlier state unchanged. mGemsData always stores the Base64 form
        // of the raw string.
        if (gemsData != null) {
            mGemsData.set(GemsDataUtil.base64Encode(gemsData));

            String playerId = tryGetPlayerId(gemsData);

            // If the input has no usable playerId, the raw string becomes the ad-quality ID and
            // mEncodedUserID keeps its previous value.
            if (TextUtils.isEmpty(playerId)) {
                EAIronSource.setAdQualityUserID(gemsData);
            }
            else {
                EAIronSource.setAdQualityUserID(playerId);

                // mEncodedUserID becomes Base64 of a JSON object holding only playerId, e.g.
                // {"playerId":"p1"} encoded.
                Map<String, Object> idData = Common.createMap();
                idData.put("playerId", playerId);
                String data = JsonUtil.toJson(idData);
                mEncodedUserID.set(GemsDataUtil.base64Encode(data));
            }
        }
    }

    /**
     * Returns "" if parsing throws, the input is not a JSON object, or playerId is missing or
     * empty; failures are logged, not thrown.
     */
    private String tryGetPlayerId(String userIdentifierJSON) {
        try {
            Map<String, Object> playerIdJson = JsonUtil.parseJsonObject(userIdentifierJSON);
            if (playerIdJson != null) {
                String playerId = ConfigUtil.getString(playerIdJson, "playerId", "");
                if (!TextUtils.isEmpty(playerId)) {
                    return playerId;
                }
            }
        } catch (Throwable t) {
            mLog.d("REWARDED_INTERSTITIAL.TRYGETPLAYERID", "e", t, "l", "ironSource");
        }
        return "";
    }


    @Override
    public void setUserIdentifier(String playerId, Map<String, Object> extraInfo) {
        // Unlike internal_setGemsData, this stores the value as given, not Base64-encoded, in both
        // references. Null or empty input is ignored.
        if (!TextUtils.isEmpty(playerId)) {
            mGemsData.set(playerId);
            mEncodedUserID.set(playerId);

            String productId = "";

            String playerIdentifier = tryGetPlayerId(playerId);

            if(!TextUtils.isEmpty(playerIdentifier)) {
                productId = playerIdentifier;
            } else {
                productId = playerId;
            }

            EAIronSource.setAdQualityUserID(productId);
        }
    }

    @Override
    public void load(String adUnitID, String placementName, Map<String, Object> extraInfo) {

        // This placement name opens the SDK test suite and sends no placement event.
        if(placementName.equals("IS_debugger")) {
            LevelPlay.launchTestSuite(this.mActivity.getApplicationContext());
            return;
        }

        // A capped placement gets loadStarted with an error and no SDK load. When a refresh is
        // required, the flag is written into extraInfo, changing the caller's map if one was
        // passed.
        if(frequencyController().isLimitReached(placementName)) {

            Exception error = new IllegalArgumentException("FrequencyCap limit.");

            if(frequencyController().isFreqCountRefreshRequired(placementName)) {

                if(extraInfo == null) {
                    extraInfo = Common.createMap();
                }

                extraInfo.put("frequencyRefreshRequired", true);
            }

            sendPlacementEvent(placementName, "loadStarted", error, extraInfo);

            return;
        }

        // Without gems data isLoaded can never become true, so the load is refused up front.
        if(TextUtils.isEmpty(mGemsData.get())) {
            Exception error = new IllegalArgumentException("GemsData is empty.");
            sendPlacementEvent(placementName, "loadStarted", error, extraInfo);
            return;
        }

        if(!isLoaded(adUnitID, placementName, extraInfo)) {
            // Added before loadAd so that even a fast load callback finds this placement waiting.
            loadingPlacements.add(placementName);

            this.rewardedAd.loadAd();

            sendPlacementEvent(
                    placementName,
                    "loadStarted", null, extraInfo);
        } else {
            // An ad that is already ready finishes at once, without another SDK load.
            sendPlacementEvent(
                    placementName,
                    "loadFinished", null, extraInfo);
        }
    }

    @Override
    public void show(String adUnitID, String placementName, Map<String, Object> extraInfo) {

        if(placementName.equals("IS_debugger")) {
            LevelPlay.launchTestSuite(this.mActivity.getApplicationContext());
            return;
        }

        // Only the local cap is checked here; the SDK cap is covered by isLoaded below unless
        // capping is ignored.
        if(frequencyController().isLimitReached(placementName)) {
            sendPlacementEvent(
                    placementName,
                    "showStarted", new IllegalArgumentException("FrequencyCap limit."), null);
            return;
        }

        // The ad may no longer be ready, so check again before showing.
        if(!isLoaded(adType(), placementName, extraInfo)) {
            sendPlacementEvent(placementName, "showStarted", new IllegalStateException("Not ready"), null);
            return;
        }

        // Server parameters take the form name=value: gemsData carries the stored value, and
        // gameData carries Base64 of extraInfo's customData when present.
        List<String> parameters = new ArrayList<>();

        if (mGemsData != null) {
            String gemsDataParameter = new String("gemsData").concat("=").concat(mGemsData.get());
            parameters.add(gemsDataParameter);
        }

        if (extraInfo != null) {
            String customData = ConfigUtil.getString(extraInfo, "customData");

            if(!TextUtils.isEmpty(customData)) {
                String gameDataParameter = new String("gameData").concat("=").concat(
                        GemsDataUtil.base64Encode(customData));
                parameters.add(gameDataParameter);
            }
        }

        // Set before showAd so they apply to this show.
        LevelPlay.setMetaData("LevelPlay_Rewarded_Server_Params", parameters);


        String userID = mEncodedUserID.get();

        if (userID != null) {
            // An ID of 128 characters or more is skipped with a log entry, and the show still goes
            // ahead.
            if (userID.length() < 128) {
                LevelPlay.setDynamicUserId(userID);
            } else {
                mLog.d("REWARDED_INTERSTITIAL.SHOW", "e", "Dynamic user ID exceeds max length.", "l", "ironSource");
            }
        }

        sendPlacementEvent(placementName, "showAttempt", null, extraInfo);

        // Set before showAd so callbacks fired during the show can find the placement.
        setShowingPlacement(placementName);

        PlacementInfo pl;
        // The name passed to showAd comes from resolving placementName against the reward table,
        // extraInfo and separator, under the table's lock.
        synchronized (mRewards) {
            pl = RewardUtil.getPlacement(
                    new PlacementInfo(mRewardSource.get(), placementName), mRewards, extraInfo, mSeparator);
        }

        mLog.d("REWARDED_INTERSTITIAL.SHOW",
                "v", pl.mName, "source", pl.mSource, "l", "ironSource");
        mLog.d("REWARDED_INTERSTITIAL.SHOW",
                "v", pl.mName, "l", "ironSource");
        rewardedAd.showAd(mActivity, pl.mName);
    }

}
