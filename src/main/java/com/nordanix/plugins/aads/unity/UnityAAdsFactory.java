/*
 * Builds the Unity-facing set of ad components. It takes the generic AAdsFactory output and
 * attaches Unity callbacks that message the given game object. The constructor needs a live Unity
 * activity, because UnityPlatformEnvironment throws when there is none.
 */
package com.nordanix.plugins.aads.unity;

import android.content.Context;

import com.nordanix.plugins.aads.AAdsFactory;
import com.nordanix.plugins.aads.AAdsPlatformEnvironment;
import com.nordanix.plugins.aads.Advertising;
import com.nordanix.plugins.aads.IOfferWall;
import com.nordanix.plugins.aads.util.Common;
import com.nordanix.plugins.aads.video.VideoAdsManager;

import java.util.Map;

/**
 * Populates a class with the various callbacks and platform implementations for AAds.
 */
public class UnityAAdsFactory {
    /**
     * Immutable holder that returns every Unity-wrapped component to the caller at once.
     */
    public static class AllAds {
        public final Advertising advertising;
        public final UnityNativeAdManager nativeAdManager;
        public final UnityPlayhaven playhaven;
        public final IOfferWall offerWall;
        public final VideoAdsManager videoAdsManager;
        public final UnityRewardCallbacks rewards;

        public AllAds(Advertising advertising, UnityNativeAdManager nativeAdManager, UnityPlayhaven playhaven, IOfferWall offerWall, VideoAdsManager videoAdsManager, UnityRewardCallbacks rewards) {
            super();
            this.advertising = advertising;
            this.playhaven = playhaven;
            this.offerWall = offerWall;
            this.videoAdsManager = videoAdsManager;
            this.nativeAdManager = nativeAdManager;
            this.rewards = rewards;
        }
    }

    private final AAdsPlatformEnvironment mPlatformEnvironment;
    private final AAdsFactory mFactory;
    private final Context mContext;

    public UnityAAdsFactory() {
        mPlatformEnvironment = new UnityPlatformEnvironment();
        mFactory = new AAdsFactory(mPlatformEnvironment);

        mContext = mPlatformEnvironment.getCurrentActivity().getApplicationContext();
    }

    public AllAds createAllAds(String gameObject, String[] metadata, String appId) {
        // This same instance goes to the factory and into the result, so ids that Unity later
        // passes to confirmReward match rewards that this object stored.
        UnityRewardCallbacks rewards = new UnityRewardCallbacks(gameObject);

        Map<String, String> metadataMap = Common.mutmap(metadata);
        com.nordanix.plugins.aads.AllAds allAds = mFactory.createAllAds(metadataMap, appId, new UnityPlayhavenCallbacks(gameObject), rewards);

        VideoAdsManager videoAdsManager = allAds.videoAdsManager;
        // Video callbacks are added after creation, alongside any callbacks the factory
        // registered.
        videoAdsManager.addCallbacks(new UnityVideoAdsCallbacks(mPlatformEnvironment, gameObject));

        // Building UnityPlayhaven subscribes it to activity-result broadcasts right away, so
        // destroy must later be called on it.
        return new AllAds(allAds.advertising, new UnityNativeAdManager(gameObject, allAds.nativeAdManager), new UnityPlayhaven(mContext, allAds.playhaven), allAds.offerWall, videoAdsManager, rewards);
    }
}
