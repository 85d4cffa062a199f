/*
 * Public entry point for loading and showing an ad. prepare wraps the caller's listener in an
 * adapter, keeps it in pendingListener, and asks the shared offer holder for an "inventoryCheck"
 * request using any rewards set earlier. show then checks the holder's availability flag and this
 * instance's readyToShow latch before sending an impression attempt and starting the ad
 * transition. When the DraraTixHelper instance is missing, both paths only reinitialize it and do
 * not load or show anything in that call.
 */
package com.draratix.android.sdk;

import android.app.Activity;
import android.content.Context;

import com.draratix.android.sdk.api.data.OffersAvailableResponse;
import com.draratix.android.sdk.utility.DraraTixLog;
import com.draratix.android.sdk.utility.DraraTixViewUtilities;
import com.draratix.android.sdk.utility.OfferHolder;
import com.draratix.android.sdk.utility.OnCanShowAdImpl;
import com.draratix.android.sdk.utility.OnOffersAvailableBaseImpl;
import com.draratix.android.sdk.utility.OnOffersAvailableResponseImpl;
import com.draratix.android.sdk.utility.OnOffersAvailableResponseListener;
import com.draratix.android.sdk.utility.OnOffersAvailableResponseReceivedImpl;
import com.draratix.android.sdk.utility.Utils;

import java.lang.ref.WeakReference;
import java.util.List;

public class DraraTixPresentation {

    /**
     * One-shot latch. show sets it to false and nothing in this class sets it back, so a later
     * show on the same instance does nothing.
     */
    protected boolean readyToShow = true;
    /**
     * Holds a reference to the listener adapter while its request is outstanding. Each prepare
     * replaces it.
     */
    private OnOffersAvailableBaseImpl pendingListener;
    /**
     * Null lets the offer holder use the helper's own reward list.
     */
    private List<DraraTixReward> rewards = null;

    public void setRewards(List<DraraTixReward> rewards) {
        Utils.checkRunningOnMainThread();
        this.rewards = rewards;
    }

    /**
     * Prepares the DraraTixPresentation for an impression and asynchronously loads the offers.
     *
     * @param listener - {@link OnOffersAvailableResponseListener} to be called when prepare has completed.
     */
    public void prepare(OnOffersAvailableResponseListener listener) {
        Utils.checkRunningOnMainThread();
        // On an unsupported build the listener gets an empty response as "no offers", and no
        // request is made.
        if (Utils.isBuildVersionUnsupported()) {
            if (listener != null) {
                DraraTixLog.d("No offers available because DraraTix SDK supports api 19 and above.");
                listener.onNoOffersAvailable(new OffersAvailableResponse());
            }
        } else if (DraraTixHelper.getInstance() == null) {
            DraraTixLog.w("DraraTixHelper instance is null.");
            Context context = AppHolder.getContext();
            if (context != null) {
                // After reinitializing, the call reports an error instead of requesting offers.
                // The caller must call prepare again.
                DraraTixHelper.reinitialize(context);
            }
            if (listener != null) {
                listener.onError(0, new Exception("Request failed because DraraTixHelper had to be reinitialized"));
            }
        } else {
            DraraTixLog.resetLoggedMessages();
            DraraTixLog.d("Prepare called.");
            // The adapter turns the holder's base listener callbacks into calls on the public
            // listener type.
            pendingListener = new OnOffersAvailableResponseImpl(listener);
            DependencyHolder.getInstance().offerHolder.requestOffers(pendingListener, rewards, "inventoryCheck");
        }
    }

    /**
     * Prepares the DraraTixPresentation for an impression and asynchronously loads the offers.
     *
     * @param listener - {@link OfferHolder.OnOffersAvailableResponseReceivedListener} to be called when prepare has completed.
     */
    @Deprecated
    public void prepare(OfferHolder.OnOffersAvailableResponseReceivedListener listener) {
        Utils.checkRunningOnMainThread();
        if (Utils.isBuildVersionUnsupported()) {
            if (listener != null) {
                DraraTixLog.d("No offers available because DraraTix SDK supports api 19 and above.");
                listener.onNoOffersAvailable(new OffersAvailableResponse());
            }
        } else if (DraraTixHelper.getInstance() == null) {
            DraraTixLog.w("DraraTixHelper instance is null. Reinitializing DraraTixHelper.");
            Context context = AppHolder.getContext();
            if (context != null) {
                DraraTixHelper.reinitialize(context);
            }
            // The deprecated listener gets error code 0 with no exception.
            if (listener != null) {
                listener.onError(0);
            }
        } else {
            DraraTixLog.resetLoggedMessages();
            pendingListener = new OnOffersAvailableResponseReceivedImpl(listener);
            DependencyHolder.getInstance().offerHolder.requestOffers(pendingListener, rewards, "inventoryCheck");
        }
    }

    /**
     * Presents an ad to the user and sends an impression attempt.
     */
    public void show(Activity context) {
        Utils.checkRunningOnMainThread();
        DraraTixLog.d("show method called.");
        if (DraraTixHelper.getInstance() == null) {
            DraraTixLog.w("DraraTixHelper instance is null. Reinitializing DraraTixHelper.");
            DraraTixHelper.reinitialize(context);
        } else if (DependencyHolder.getInstance().offerHolder.isOfferAvailable() && readyToShow) {
            DraraTixLog.d("show");
            readyToShow = false;
            DraraTixHelper.presentationRef = new WeakReference<>(this);
            // The impression attempt is recorded before the transition starts the ad.
            DependencyHolder.getInstance().apiHelper.sendTrackImpression("offerImpressionAttempt", null, null, 0, 0, 0, 0);
            DraraTixViewUtilities.handleTransition(context, null, false);
        } else if (!DependencyHolder.getInstance().offerHolder.isOfferAvailable() && readyToShow) {
            DraraTixLog.w("No offers available");
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    public void canShowAd(DraraTixOfferHolder.OnCanShowAdListener onCanShowAdListener) {
        Utils.assertRunningOnMainThread();
        // The holder may answer at once from its cache or only after a new inventory request
        // completes.
        DependencyHolder.getInstance().offerHolder.canShowAd(new OnCanShowAdImpl(onCanShowAdListener));
    }
}
