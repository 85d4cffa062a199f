// Stand-in for Play Billing's Purchase.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

public class Purchase {

    public interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final JSONObject mJson;
    private final String mSignature;

    /** The store's JSON: purchaseState 0 is purchased, 4 is pending. */
    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        mJson = new JSONObject(jsonPurchaseInfo);
        mSignature = signature;
    }

    public String getOriginalJson() {
        return mJson.toString();
    }

    public String getSignature() {
        return mSignature;
    }

    public String getPurchaseToken() {
        return mJson.optString("purchaseToken");
    }

    public int getPurchaseState() {
        switch (mJson.optInt("purchaseState", 0)) {
            case 0:
                return PurchaseState.PURCHASED;
            case 4:
                return PurchaseState.PENDING;
        }
        return PurchaseState.UNSPECIFIED_STATE;
    }

    public boolean isAcknowledged() {
        return mJson.optBoolean("acknowledged", true);
    }

    public List<String> getSkus() {
        return getProducts();
    }

    public List<String> getProducts() {
        return mJson.has("productId") ? Collections.singletonList(mJson.optString("productId"))
                : Collections.<String>emptyList();
    }

    String type() {
        return mJson.optString("type");
    }

    /**
     * Changes this object in place, so a Purchase the store handed out earlier reads as
     * acknowledged afterwards, where Play's Purchase objects never change.
     */
    synchronized void acknowledge() {
        try {
            mJson.put("acknowledged", true);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return "Purchase. Json: " + getOriginalJson();
    }
}
