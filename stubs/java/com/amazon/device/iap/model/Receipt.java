// Stand-in for the Amazon Appstore SDK's Receipt.
package com.amazon.device.iap.model;

import org.json.JSONException;
import org.json.JSONObject;

public final class Receipt {
    private final String mReceiptId;
    private final String mSku;
    private final ProductType mProductType;
    private final long mPurchaseDate;

    public Receipt(String receiptId, String sku, ProductType productType, long purchaseDate) {
        mReceiptId = receiptId;
        mSku = sku;
        mProductType = productType;
        mPurchaseDate = purchaseDate;
    }

    public String getReceiptId() {
        return mReceiptId;
    }

    public String getSku() {
        return mSku;
    }

    public ProductType getProductType() {
        return mProductType;
    }

    /**
     * Always false in this stub, where the Amazon SDK's Receipt counts as canceled once it has a
     * cancel date.
     */
    public boolean isCanceled() {
        return false;
    }

    public JSONObject toJSON() {
        try {
            return new JSONObject().put("receiptId", mReceiptId).put("sku", mSku)
                    .put("itemType", mProductType.toString()).put("purchaseDate", Long.toString(mPurchaseDate));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return toJSON().toString();
    }
}
