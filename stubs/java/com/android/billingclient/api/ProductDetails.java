// Stand-in for Play Billing's ProductDetails: a catalogue entry of the billing stand-in.
package com.android.billingclient.api;

import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

public class ProductDetails {

    public interface RecurrenceMode {
        int INFINITE_RECURRING = 1;
        int FINITE_RECURRING = 2;
        int NON_RECURRING = 3;
    }

    private final SkuDetails mSku;

    ProductDetails(JSONObject json) {
        mSku = new SkuDetails(json);
    }

    public String getProductId() {
        return mSku.getSku();
    }

    public String getProductType() {
        return mSku.getType();
    }

    /** One-time products only. */
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return BillingClient.ProductType.INAPP.equals(getProductType()) ? new OneTimePurchaseOfferDetails() : null;
    }

    /** Subscriptions only: one offer, charged at the catalogue price every period. */
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return BillingClient.ProductType.SUBS.equals(getProductType())
                ? Collections.singletonList(new SubscriptionOfferDetails()) : null;
    }

    @Override
    public String toString() {
        return "ProductDetails: " + mSku.json();
    }

    public class OneTimePurchaseOfferDetails {
        public long getPriceAmountMicros() {
            return mSku.getPriceAmountMicros();
        }

        public String getPriceCurrencyCode() {
            return mSku.getPriceCurrencyCode();
        }
    }

    public class SubscriptionOfferDetails {
        public PricingPhases getPricingPhases() {
            return new PricingPhases();
        }
    }

    public class PricingPhases {
        public List<PricingPhase> getPricingPhaseList() {
            return Collections.singletonList(new PricingPhase());
        }
    }

    public class PricingPhase {
        /**
         * Always INFINITE_RECURRING as the only phase, so a freeTrialPeriod or introductory price
         * in the catalogue entry never appears, unlike Play, which lists such phases first.
         */
        public int getRecurrenceMode() {
            return RecurrenceMode.INFINITE_RECURRING;
        }

        public long getPriceAmountMicros() {
            return mSku.getPriceAmountMicros();
        }

        public String getPriceCurrencyCode() {
            return mSku.getPriceCurrencyCode();
        }
    }
}
