/*
 * Implements IAdvertising with every operation doing nothing: no listener is kept, load and show
 * emit no events, isLoaded always reports false and getReward always returns null.
 */
package csdk.gluads.impl;

import csdk.gluads.IAdvertising;
import csdk.gluads.IAdvertisingListener;
import csdk.gluads.PrivacyStatus;
import csdk.gluads.Reward;

import java.util.Map;

class DestroyedAdvertising implements IAdvertising {

    /**
     * The listener is discarded because this class never sends events.
     */
    @Override
    public void setAdvertisingListener(IAdvertisingListener listener) {
        // NOP
    }

    @Override
    public void destroy() {
        // NOP
    }

    @Override
    public void setCustomProperties(Map<String, Object> properties) {
        // NOP
    }

    @Override
    public void discard(String advertisementType, String placement, Map<String, Object> properties) {
        // NOP
    }

    @Override
    public void setUserIdentifier(String id, Map<String, Object> properties) {
        // NOP
    }

    @Override
    public void internal_setGemsData(String data, Map<String, Object> properties) {
        // NOP
    }

    @Override
    public void internal_updatePrivacyStatus(PrivacyStatus privacyPolicies) {
        // NOP
    }

    @Override
    public void internal_updateRewardList(Map<String, Object> properties) {
        // NOP
    }

    @Override
    public void onResume() {
        // NOP
    }

    @Override
    public void onPause() {
        // NOP
    }

    @Override
    public void internal_onNewSession() {
        // NOP
    }

    @Override
    public void internal_updateAdsFrequency(Map<String, Object> properties) {
        // NOP
    }

    @Override
    public void internal_updateCrossPromotion(String eventName, Map<String, Object> properties, Map<String, Object> extra) {
        // NOP
    }

    /**
     * Unlike DummyAdvertising, no loadFinished event is reported here, so nothing tells a listener
     * that the load ended.
     */
    @Override
    public void load(String advertisement, String adCategory, Map<String, Object> properties) {
        // NOP
    }

    @Override
    public boolean isLoaded(String advertisement, String adCategory, Map<String, Object> properties) {
        // Always false, whatever type or placement is asked about.
        return false;
    }

    /**
     * No showFinished event is reported either.
     */
    @Override
    public void show(String advertisement, String adCategory, Map<String, Object> properties) {
        // NOP
    }

    @Override
    public void onAdvertisementImpression(String advertisement, String adCategory, Map<String, Object> properties) {
        // NOP
    }

    @Override
    public void onAdvertisementClick(String advertisement, String adCategory, Map<String, Object> properties) {
        // NOP
    }

    @Override
    public Reward getReward(String advertisement, String adCategory) {
        // Always null, the same result AdvertisingImpl gives for an unknown type.
        return null;
    }
}
