// Stand-in for Play Billing's BillingFlowParams.
package com.android.billingclient.api;

import org.json.JSONObject;

public class BillingFlowParams {
    private final SkuDetails mSkuDetails;
    private final String mObfuscatedAccountId;
    private final SubscriptionUpdateParams mSubscriptionUpdateParams;

    private BillingFlowParams(Builder builder) {
        mSkuDetails = builder.mSkuDetails;
        mObfuscatedAccountId = builder.mObfuscatedAccountId;
        mSubscriptionUpdateParams = builder.mSubscriptionUpdateParams;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    JSONObject productJson() {
        return mSkuDetails != null ? mSkuDetails.json() : null;
    }

    String obfuscatedAccountId() {
        return mObfuscatedAccountId;
    }

    String oldPurchaseToken() {
        return mSubscriptionUpdateParams != null ? mSubscriptionUpdateParams.mOldPurchaseToken : null;
    }

    public static class Builder {
        private SkuDetails mSkuDetails;
        private String mObfuscatedAccountId;
        private SubscriptionUpdateParams mSubscriptionUpdateParams;

        public Builder setSkuDetails(SkuDetails skuDetails) {
            mSkuDetails = skuDetails;
            return this;
        }

        public Builder setObfuscatedAccountId(String obfuscatedAccountId) {
            mObfuscatedAccountId = obfuscatedAccountId;
            return this;
        }

        public Builder setSubscriptionUpdateParams(SubscriptionUpdateParams params) {
            mSubscriptionUpdateParams = params;
            return this;
        }

        /**
         * Checks nothing: a flow with no SkuDetails builds here and the store then answers
         * ITEM_UNAVAILABLE, where Play Billing's build() throws.
         */
        public BillingFlowParams build() {
            return new BillingFlowParams(this);
        }
    }

    public static class SubscriptionUpdateParams {
        private final String mOldPurchaseToken;

        private SubscriptionUpdateParams(String oldPurchaseToken) {
            mOldPurchaseToken = oldPurchaseToken;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static class Builder {
            private String mOldPurchaseToken;

            public Builder setOldPurchaseToken(String purchaseToken) {
                mOldPurchaseToken = purchaseToken;
                return this;
            }

            public SubscriptionUpdateParams build() {
                return new SubscriptionUpdateParams(mOldPurchaseToken);
            }
        }
    }
}
