/*
 * Implements IAdvertising as a component that never has ads: load and show at once report
 * loadFinished or showFinished with an UnsupportedOperationException to the current listener,
 * isLoaded is false, getReward is null, and every other operation does nothing. The listener is
 * held in an AtomicReference that falls back to NullAdvertisingListener.INSTANCE, so reporting
 * needs no null check.
 */
package csdk.gluads.impl;

import csdk.gluads.IAdvertising;
import csdk.gluads.IAdvertisingListener;
import csdk.gluads.PlacementEvent;
import csdk.gluads.PrivacyStatus;
import csdk.gluads.Reward;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class DummyAdvertising implements IAdvertising {

    /**
     * Starts as the null listener until setAdvertisingListener supplies another, and a null
     * argument restores it.
     */
    private final AtomicReference<IAdvertisingListener> listener;

    public DummyAdvertising() {
        listener = new AtomicReference<IAdvertisingListener>(NullAdvertisingListener.INSTANCE);
    }

    @Override
    public void setAdvertisingListener(IAdvertisingListener listener) {
        this.listener.set(listener == null
                ? NullAdvertisingListener.INSTANCE
                : listener);
    }

    @Override
    public void destroy() {
        // Detaching on destroy means later load or show calls report to the null listener.
        listener.set(NullAdvertisingListener.INSTANCE);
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

    @Override
    public void load(String advertisementType, String placement, Map<String, Object> properties) {
        // The failure is reported synchronously, inside the load call, with the caller's
        // properties passed through unchanged.
        listener.get().onPlacementEvent(new PlacementEvent(
                advertisementType,
                placement,
                "loadFinished",
                new UnsupportedOperationException("Dummy."),
                properties));
    }

    @Override
    public boolean isLoaded(String advertisementType, String placement, Map<String, Object> properties) {
        // Always false, matching the failure that load reports.
        return false;
    }

    @Override
    public void show(String advertisementType, String placement, Map<String, Object> properties) {
        // Same as load, with status showFinished.
        listener.get().onPlacementEvent(new PlacementEvent(
                advertisementType,
                placement,
                "showFinished",
                new UnsupportedOperationException("Dummy."),
                properties));
    }

    @Override
    public void onAdvertisementImpression(String advertisementType, String adCategory, Map<String, Object> properties) {
        // NOP
    }

    @Override
    public void onAdvertisementClick(String advertisementType, String adCategory, Map<String, Object> properties) {
        // NOP
    }

    @Override
    public Reward getReward(String advertisementType, String placement) {
        // No rewards exist, so the result is always null.
        return null;
    }
}
