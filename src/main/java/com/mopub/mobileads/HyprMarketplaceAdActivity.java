/*
 * Hosts the DraraTix rewarded presentation in its own activity and relays the outcome to the
 * adapter. onCreate takes the listener from DraraTixRewardedVideo.INSTANCE and starts the
 * presentation. Results delivered to onActivityResult are passed to DraraTixHelper with this
 * activity as the listener, which leads to onOfferCompleted or onOfferCancelled; each notifies the
 * adapter and finishes, and onDestroy then reports the dismissal.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.draratix.android.sdk.DraraTixHelper;
import com.draratix.android.sdk.DraraTixPresentation;
import com.draratix.android.sdk.api.data.Offer;

public class HyprMarketplaceAdActivity extends Activity implements DraraTixHelper.DraraTixListener {

    /**
     * Receives the callbacks of the rewarded presentation shown by this activity.
     */
    public interface DraraTixAdListener {
        void onDraraTixRewardedOfferCompleted(Offer offer);
        void onDraraTixRewardedOfferCancelled(Offer offer);
        void onAdHide();
        DraraTixPresentation getPresentation();
    }

    /**
     * Null when the ad type is not rewarded or no adapter was published; every use checks for
     * that.
     */
    private DraraTixAdListener mDraraTixAdListener;

    @Override
    public void onOfferCompleted(final Offer offer) {
        if (mDraraTixAdListener != null) {
            // Notify the listener that the reward has been accumulated.
            mDraraTixAdListener.onDraraTixRewardedOfferCompleted(offer);
        }
        // Finishing leads to onDestroy, which sends onAdHide as the close notification.
        finish();
    }

    @Override
    public void onOfferCancelled(final Offer offer) {
        if (mDraraTixAdListener != null) {
            // Notify the listener that the offer has been cancelled.
            mDraraTixAdListener.onDraraTixRewardedOfferCancelled(offer);
        }
        finish();
    }

    @Override
    public void onNoContentAvailable() {
        // no-op
    }

    @Override
    public void onUserOptedOut() {
        // no-op
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Get the ad type that we're showing from the extras.
        String adType = getIntent().getStringExtra("ad_type");
        // Determine the type of ad that needs to be shown.
        if ("rewarded".equals(adType)) {
            mDraraTixAdListener = DraraTixRewardedVideo.INSTANCE;
            // A non-null saved state means the activity is being recreated, so the presentation is
            // not started a second time.
            if (mDraraTixAdListener != null && savedInstanceState == null) {
                mDraraTixAdListener.getPresentation().show(this);
            }
        } else {
            // Not the presentation flow we are looking for.
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Notify the listener that the video has been dismissed; a recreation for a configuration
        // change is no dismissal, the recreated activity reports it when it finishes.
        if (mDraraTixAdListener != null && !isChangingConfigurations()) {
            mDraraTixAdListener.onAdHide();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        try {
            // A runtime failure while processing the result ends the activity, which still reports
            // the dismissal through onDestroy.
            DraraTixHelper.processActivityResult(this, requestCode, resultCode, data, this);
        } catch (RuntimeException e) {
            finish();
        }
    }
}
