// Stand-in for Play Billing's QueryProductDetailsResult.
package com.android.billingclient.api;

import java.util.List;

/**
 * Lacks the library's unfetched product list.
 */
public class QueryProductDetailsResult {
    private final List<ProductDetails> mProductDetailsList;

    QueryProductDetailsResult(List<ProductDetails> productDetailsList) {
        mProductDetailsList = productDetailsList;
    }

    public List<ProductDetails> getProductDetailsList() {
        return mProductDetailsList;
    }
}
