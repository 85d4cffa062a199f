/*
 * Keeps the latest offers response from the server and answers whether an ad can be shown. Every
 * requestOffers overload ends in the seven-argument form. That form waits for the preloaded-offer
 * cache map, attaches a reward token from a prequal response when asked to relay it, and passes
 * this object to the API helper as the completion callback. onSuccess and onFailure then update
 * the shared state (current offers, the availability flag, the cache timestamp and the timeout)
 * and notify listeners. canShowAd answers from that state while the cache window is valid and
 * otherwise starts a new "inventoryCheck" request.
 */
package com.draratix.android.sdk;

import com.draratix.android.sdk.api.data.OfferToPreload;
import com.draratix.android.sdk.api.data.OffersAvailableResponse;
import com.draratix.android.sdk.api.data.Requirement;
import com.draratix.android.sdk.utility.DraraTixLog;
import com.draratix.android.sdk.utility.DraraTixViewUtilities;
import com.draratix.android.sdk.utility.OnOffersAvailableBaseImpl;
import com.draratix.android.sdk.utility.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import okhttp3.hyprmx.Response;

public class DraraTixOfferHolderImpl implements ApiHelper.OnComplete<OffersAvailableResponse>, DraraTixOfferHolder {

    /**
     * Last successful response. It is null after a failure or after offerHasBeenShown, and it is
     * the default prequal response for the six-argument requestOffers.
     */
    OffersAvailableResponse currentOffers;
    /**
     * True when the last response carried at least one offer or at least one requirement. A
     * failure, a shown offer, or an expired cache check resets it to false.
     */
    boolean offerAvailable;

    /**
     * Extra key/value pairs sent with the next request. onSuccess clears them, so a value added
     * here lasts only until one request succeeds.
     */
    private final Map<String, String> requiredInformation = new HashMap<>(3);

    /**
     * Wall-clock milliseconds of the last success. Zero means there is no valid cache, and several
     * methods reset it to zero to force a new request.
     */
    long cacheTimestamp;
    /**
     * Copied from the response's inventoryCacheTimeoutInSecs. It stays 0 until the first success.
     */
    int cacheTimeoutMs;
    /**
     * Set the first time canShowAd is called and never reset in this class. Until then, onSuccess
     * and onFailure do not call onCanShowAd.
     */
    private boolean canShowAdInitiated;

    DraraTixOfferHolderImpl() {
    }

    @Override
    public void addToRequiredInformation(String key, String value) {
        Utils.assertRunningOnMainThread();
        // A repeated key overwrites its earlier value.
        requiredInformation.put(key, value);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void requestOffers(String requestContext) {
        Utils.assertRunningOnMainThread();
        requestOffers(requestContext, null, null, null, null, null);
    }

    @Override
    public void requestOffers(String requestContext, OnCanShowAdListener onCanShowAdListener) {
        Utils.assertRunningOnMainThread();
        requestOffers(requestContext, null, null, null, null, onCanShowAdListener);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void requestOffersFromPrequal(OnOffersAvailableBaseImpl listener, String requestContext, OffersAvailableResponse prequalResponse) {
        Utils.assertRunningOnMainThread();
        requestOffers(requestContext, null, null, listener, null, null, prequalResponse);
    }

    @Override
    public void requestOffers(String requestContext, String offerId, String viewingId) {
        Utils.assertRunningOnMainThread();
        requestOffers(requestContext, offerId, viewingId, null, null, null);
    }

    @Override
    public void requestOffers(OnOffersAvailableBaseImpl listener, List<DraraTixReward> rewards, String requestContext) {
        Utils.assertRunningOnMainThread();
        requestOffers(requestContext, null, null, listener, rewards, null);
    }

    @Override
    public void requestOffers(final String requestContext, String offerId, String viewingId, OnOffersAvailableBaseImpl onOffersAvailableListener, List<DraraTixReward> rewards, OnCanShowAdListener onCanShowAdListener) {
        Utils.assertRunningOnMainThread();
        // Passes currentOffers as the prequal response, so a relay reward token from the last
        // result is forwarded with the new request.
        requestOffers(requestContext, offerId, viewingId, onOffersAvailableListener, rewards, onCanShowAdListener, currentOffers);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void requestOffers(final String requestContext, String offerId, String viewingId, OnOffersAvailableBaseImpl onOffersAvailableListener, List<DraraTixReward> rewards, OnCanShowAdListener onCanShowAdListener, OffersAvailableResponse prequalResponse) {
        Utils.assertRunningOnMainThread();

        // A null rewards list is replaced by the helper's list, so callers may pass null.
        if (rewards == null) {
            rewards = DraraTixHelper.getInstance().getRewardsList();
        }

        // While the cache map is still null the request is dropped after a debug log, and no
        // listener is called for it.
        if (DependencyHolder.getInstance().offerCacheManager.getOfferCacheMap() == null) {
            DraraTixLog.d("Preloaded offers has not finished loading yet");
        } else {
            handleResponseFromGetOffers(requestContext, offerId, viewingId, onOffersAvailableListener, rewards, onCanShowAdListener, prequalResponse);
        }
    }

    private void handleResponseFromGetOffers(final String requestContext, String offerId, String viewingId, OnOffersAvailableBaseImpl onOffersAvailableListener, List<DraraTixReward> rewards, OnCanShowAdListener onCanShowAdListener, OffersAvailableResponse prequalResponse) {
        // Substitutes a listener that only logs errors, so the API helper always receives a
        // non-null listener.
        if (onOffersAvailableListener == null) {
            onOffersAvailableListener = new OnOffersAvailableBaseImpl() {

                @Override
                public void onError(int errorCode, Exception e) {
                    DraraTixLog.e("Error in offers available request with context: " + requestContext, e);
                }
            };
        }

        String rewardToken = null;
        // The token is relayed only when the prequal response has an offer whose relayPromiseToken
        // is true. Otherwise rewardToken stays null.
        boolean relayPromiseTokenWithRequest = prequalResponse != null && prequalResponse.getOffer() != null && prequalResponse.getOffer().relayPromiseToken;
        if (relayPromiseTokenWithRequest) {
            rewardToken = prequalResponse.getOffer().getRewardToken();
        }

        // The API helper gets a copy of the required information, so later
        // addToRequiredInformation calls and the clear in onSuccess cannot change a request
        // already sent. Passing this routes the result back to onSuccess or onFailure.
        DependencyHolder.getInstance().apiHelper.requestOffers(cloneRequiredInformation(), rewards, requestContext, offerId, viewingId, rewardToken, this, onOffersAvailableListener, onCanShowAdListener);
    }

    @Override
    public OffersAvailableResponse getCurrentOffers() {
        Utils.assertRunningOnMainThread();
        return currentOffers;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void offerHasBeenShown() {
        Utils.assertRunningOnMainThread();
        // With cacheTimestamp at 0, cacheInventoryTimeValid returns false, so the next canShowAd
        // requests fresh offers instead of reusing the shown one.
        currentOffers = null;
        offerAvailable = false;
        cacheTimestamp = 0;
    }

    @Override
    public void onSuccess(OffersAvailableResponse result, Response response, OnOffersAvailableBaseImpl onOffersAvailableListener, OnCanShowAdListener onCanShowAdListener) {
        Utils.assertRunningOnMainThread();

        currentOffers = result;
        // Required information is consumed by the successful request that carried it.
        requiredInformation.clear();
        cacheTimestamp = System.currentTimeMillis();

        final OffersAvailableResponse offersAvailable = currentOffers;
        Utils.assertRunningOnMainThread();

        final List<Requirement> requirements = offersAvailable.requiredInformation;

        // Example: an empty offers list with one requirement still sets offerAvailable to true.
        this.offerAvailable = (offersAvailable.offers != null && offersAvailable.offers.size() > 0) || (requirements != null && requirements.size() > 0);

        // An offer without a transaction id gets a random UUID. Later steps such as building the
        // MRAID player request body read this id.
        if (offersAvailable.getOffer() != null && offersAvailable.getOffer().getTransactionId() == null) {
            offersAvailable.getOffer().setTransactionId(UUID.randomUUID().toString());
        }

        if (onOffersAvailableListener != null) {
            if (offerAvailable) {
                // An MRAID offer is preloaded only when it has a preload player URL and a positive
                // webviewTimeout. Any other available offer clears an earlier MRAID preload.
                if (offersAvailable.getOffer() != null && offersAvailable.getOffer().type.equals("mraid") && offersAvailable.getOffer().preloadPlayerUrl != null && offersAvailable.getOffer().webviewTimeout > 0) {
                    DependencyHolder.getInstance().mraidPreloadManager.preloadMraidOffer(offersAvailable.getOffer(), DraraTixHelper.getContext(), com.draratix.android.sdk.activity.DependencyHolder.getInstance().getWebView(DraraTixHelper.getContext()));
                } else {
                    // if the most recent offer is not a preloaded mraid offer then we need to clear
                    DependencyHolder.getInstance().mraidPreloadManager.clearPreloadedMraidOffer(false);
                }
                onOffersAvailableListener.onOffersAvailable(offersAvailable);
            } else {
                onOffersAvailableListener.onNoOffersAvailable(offersAvailable);
            }
        }

        // The listener is told the availability result only if canShowAd has been called at least
        // once on this holder.
        if (canShowAdInitiated && onCanShowAdListener != null) {
            onCanShowAdListener.onCanShowAd(offerAvailable);
        }

        List<OfferToPreload> offersToPreload = currentOffers.offersToPreload;
        if (offersToPreload != null && offersToPreload.size() > 0) {
            DependencyHolder.getInstance().offerCacheManager.handleOffersToPreloadDirective(offersToPreload);
        }

        // The timeout converts seconds to milliseconds; for example, 300 becomes 300000. The
        // listeners above run before this line, so during their calls the previous timeout still
        // applies.
        this.cacheTimeoutMs = currentOffers.inventoryCacheTimeoutInSecs * 1000;
        DraraTixViewUtilities.preloadRequiredImages(currentOffers);
    }

    @Override
    public void onFailure(int resultCode, Exception e, OnOffersAvailableBaseImpl onOffersAvailableListener, OnCanShowAdListener onCanShowAdListener) {
        Utils.assertRunningOnMainThread();
        DraraTixLog.e("Failed to receive offer: " + e.getMessage());
        // cacheTimestamp is left unchanged here. While the earlier cache window lasts, canShowAd
        // therefore answers false from cache instead of retrying.
        currentOffers = null;
        offerAvailable = false;
        onOffersAvailableListener.onError(resultCode, e);
        if (canShowAdInitiated && onCanShowAdListener != null) {
            onCanShowAdListener.onCanShowAd(false);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public HashMap<String, String> cloneRequiredInformation() {
        Utils.assertRunningOnMainThread();
        // Shallow copy: keys and values are the same String objects, and the map itself is
        // separate.
        HashMap<String, String> output = new HashMap<>(requiredInformation.size());
        for (String key : requiredInformation.keySet()) {
            output.put(key, requiredInformation.get(key));
        }
        return output;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean cacheInventoryTimeValid() {
        Utils.assertRunningOnMainThread();
        // Example: with a timeout of 300000 and a timestamp of 1000, a check at 250000 has 249000
        // elapsed, so the cache is valid; at 302000 it is not. A timestamp of 0 is never valid.
        return cacheTimestamp > 0 && System.currentTimeMillis() - cacheTimestamp <= cacheTimeoutMs;
    }

    @Override
    public void resetCacheTimeout() {
        cacheTimestamp = 0;
    }

    @Override
    public void canShowAd(OnCanShowAdListener onCanShowAdListener) {
        Utils.assertRunningOnMainThread();
        canShowAdInitiated = true;
        // On an unsupported build the answer is always false and no request is made.
        if (Utils.isBuildVersionUnsupported()) {
            DraraTixLog.v("Request failed because DraraTix SDK supports api 19 and above.");
            onCanShowAdListener.onCanShowAd(false);
        } else {
            if (cacheInventoryTimeValid()) {
                onCanShowAdListener.onCanShowAd(offerAvailable);
            } else {
                // Availability is invalidated before requesting, so isOfferAvailable reads false
                // while the request runs. The answer reaches the listener through onSuccess or
                // onFailure, since canShowAdInitiated is now true.
                cacheTimestamp = 0;
                offerAvailable = false;
                requestOffers("inventoryCheck", onCanShowAdListener);
            }
        }
    }

    @Override
    public boolean isOfferAvailable() {
        Utils.assertRunningOnMainThread();
        return offerAvailable;
    }

    @Override
    public boolean isCanShowAdInitiated() {
        Utils.assertRunningOnMainThread();
        return canShowAdInitiated;
    }
}
