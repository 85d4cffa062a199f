// Stand-in for Play Billing's QueryPurchasesParams.
package com.android.billingclient.api;

public class QueryPurchasesParams {
    private final String mProductType;

    private QueryPurchasesParams(String productType) {
        mProductType = productType;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getProductType() {
        return mProductType;
    }

    public static class Builder {
        private String mProductType;

        public Builder setProductType(String productType) {
            mProductType = productType;
            return this;
        }

        /**
         * Builds with no type set; Play Billing's builder throws instead.
         */
        public QueryPurchasesParams build() {
            return new QueryPurchasesParams(mProductType);
        }
    }
}
