/*
 * Declares the offer holder that fetches remotely served offers, keeps required user information
 * and tracks whether an ad can be shown. Short requestOffers overloads take an API type plus,
 * optionally, an offer ID, viewing ID, listeners, rewards or a viewability response; onSuccess and
 * onFailure report a request's outcome with the same two listeners. DraraTixHelper forwards required
 * information to it, requests "start" offers after the cache journal loads, requests
 * "postViewRecheck" after a VAST video is viewed, and calls offerHasBeenShown after each finished
 * offer and on every user ID change.
 */
package com.draratix.android.sdk;

import com.draratix.android.sdk.api.data.OffersAvailableResponse;
import com.draratix.android.sdk.utility.OnOffersAvailableBaseImpl;

import java.util.HashMap;
import java.util.List;

import okhttp3.hyprmx.Response;

/**
 * Holds and requests the remotely served offers.
 */
public interface DraraTixOfferHolder {

    /**
     * Receives a single boolean saying whether an ad can be shown. It is passed to the
     * requestOffers overloads that accept it, and both onSuccess and onFailure take it as well, so
     * an implementation has it on either outcome of a request.
     */
    interface OnCanShowAdListener {
        /**
         * Callback with the result of whether an ad can be shown.
         *
         * @param show - whether an ad can be shown.
         */
        void onCanShowAd(boolean show);
    }


    /**
     * the getter that receives a specific list of offers.
     *
     * @return OffersAvailableResponse object
     */
    OffersAvailableResponse getCurrentOffers();

    /**
     * Check to see whether or not an offer is available.
     *
     * @return Whether or not the offer is available.
     */
    boolean isOfferAvailable();

    /**
     * Method to check if the current offer is valid based on the time validation
     * set by the backend.
     *
     * @return Whether or not the time is valid.
     */
    boolean cacheInventoryTimeValid();

    /**
     * Returns a copy of the required information.
     *
     * @return requiredInformation
     */
    HashMap<String, String> cloneRequiredInformation();

    /**
     * Used to add to the required information of the holder instance.
     *
     * @param requiredInformationKey used to obtain the value.
     * @param value                  set in the holder.
     */
    void addToRequiredInformation(String requiredInformationKey, String value);

    /**
     * This method is used to request offers from backend controllers.
     *
     * @param onOffersAvailableListener an interface to communicate with the controller.
     * @param rewards                   the rewards verified by your server.
     * @param apiType                   defines the API call being made
     */
    void requestOffers(OnOffersAvailableBaseImpl onOffersAvailableListener, List<DraraTixReward> rewards, String apiType);

    /**
     * Requests offers or returns offers locally cached.
     *
     * @param apiType defines the API call being made to drive logic in constructing the request body
     */
    void requestOffers(String apiType);

    /**
     * Requests offers or returns offers locally cached.
     *
     * @param apiType defines the API call being made to drive logic in constructing the request body
     * @param onCanShowAdListener CanShowAd Listener
     */
    void requestOffers(String apiType, final OnCanShowAdListener onCanShowAdListener);

    /**
     * Requests offers or returns offers locally cached.
     *
     * @param apiType     defines the API call being made to drive logic in constructing the request body
     * @param offerId     (internal to DraraTix) unique identifier for the offer
     * @param viewingId   a unique identifier for the viewing.
     */
    void requestOffers(String apiType, String offerId, String viewingId);

    /**
     * Requests offers or returns offers locally cached.
     *
     * @param apiType     defines the API call being made to drive logic in constructing the request body
     * @param offerId     (internal to DraraTix) unique identifier for the offer
     * @param viewingId   a unique identifier for the viewing.
     * @param onOffersAvailableListener an interface to communicate with the controller.
     * @param rewards     the rewards, if any.
     * @param onCanShowAdListener Listens and returns the valued specified for CanShowAd;
     */
    void requestOffers(String apiType, String offerId, String viewingId, OnOffersAvailableBaseImpl onOffersAvailableListener,
                       List<DraraTixReward> rewards, final OnCanShowAdListener onCanShowAdListener);

    /**
     * Requests offers or returns offers locally cached.
     *
     * @param apiType     defines the API call being made to drive logic in constructing the request body
     * @param offerId     (internal to DraraTix) unique identifier for the offer
     * @param viewingId   a unique identifier for the viewing.
     * @param onOffersAvailableListener an interface to communicate with the controller.
     * @param rewards     the rewards, if any.
     * @param onCanShowAdListener Listens and returns the valued specified for CanShowAd;
     * @param viewability offers response passed along with the request.
     */
    void requestOffers(String apiType, String offerId, String viewingId, OnOffersAvailableBaseImpl onOffersAvailableListener, List<DraraTixReward> rewards, final OnCanShowAdListener onCanShowAdListener, OffersAvailableResponse viewability);

    /**
     * Request offers or returns offers locally cached.
     *
     * @param onOffersAvailableListener an interface to communicate with the controller.
     * @param apiType     defines the API call being made to drive logic in constructing the request body
     * @param viewability offers response passed along with the request.
     */
    void requestOffersFromPrequal(OnOffersAvailableBaseImpl onOffersAvailableListener, String apiType, OffersAvailableResponse viewability);


    /**
     * The success callback after requesting offers from the backend.
     *
     * @param controller                the offers returned from the backend
     * @param rawResponse               the raw response of the request to the server
     * @param onOffersAvailableListener an interface to communicate with the controller.
     * @param onCanShowAdListener       The callback user listener for when its determined if an ad can be shown.
     */
    void onSuccess(final OffersAvailableResponse controller, Response rawResponse, OnOffersAvailableBaseImpl onOffersAvailableListener, OnCanShowAdListener onCanShowAdListener);

    /**
     * This method is called upon failure on the request for offers.
     *
     * @param judge                     the failure code
     * @param exception                 the exception thrown.
     * @param onOffersAvailableListener an interface to communicate with the controller.
     * @param onCanShowAdListener       The callback user listener for when its determined if an ad can be shown.
     */
    void onFailure(int judge, Exception exception, OnOffersAvailableBaseImpl onOffersAvailableListener, OnCanShowAdListener onCanShowAdListener);

    /**
     * Tells the offer holder that an offer has been shown.
     */
    void offerHasBeenShown();

    /**
     * Resets the time stamp of the cache inventory timeout.
     */
    void resetCacheTimeout();

    /**
     * Answers whether an ad can be shown, from the cached offers while they are valid or else
     * from a new request.
     *
     * @param onCanShowAdListener receives the answer.
     */
    void canShowAd(OnCanShowAdListener onCanShowAdListener);

    /**
     * Getter.
     * Get the status of if the API call to determine if a Rewarded Video ad can be shown at
     * the current time.
     *
     * @return Whether the original API call has been initiated to determine if an ad can be shown
     * or not.
     */
    boolean isCanShowAdInitiated();
}
