// Stand-in for Unity LevelPlay's impression data (impression-level revenue of one shown ad).
package com.unity3d.mediation.impression;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * Instance id, instance name and ad network are fixed here, and the auction id is a fresh random
 * UUID per object, where LevelPlay reports those of the served ad.
 */
public class LevelPlayImpressionData {
    private final String mAdUnitId;
    private final String mAdFormat;
    private final String mPlacement;
    private final Double mRevenue;
    private final String mAuctionId = UUID.randomUUID().toString();

    public LevelPlayImpressionData(String adUnitId, String adFormat, String placement, Double revenue) {
        mAdUnitId = adUnitId;
        mAdFormat = adFormat;
        mPlacement = placement;
        mRevenue = revenue;
    }

    public String getAdFormat() {
        return mAdFormat;
    }

    public String getPlacement() {
        return mPlacement;
    }

    public Double getRevenue() {
        return mRevenue;
    }

    public String getInstanceId() {
        return "0";
    }

    public String getInstanceName() {
        return "Bidding";
    }

    public String getAuctionId() {
        return mAuctionId;
    }

    public String getAdNetwork() {
        return "ironsource";
    }

    public String getMediationAdUnitId() {
        return mAdUnitId;
    }

    public JSONObject getAllData() {
        try {
            return new JSONObject()
                    .put("mediationAdUnitId", mAdUnitId)
                    .put("adFormat", mAdFormat)
                    .put("placement", mPlacement)
                    .put("revenue", mRevenue)
                    .put("auctionId", mAuctionId)
                    .put("adNetwork", getAdNetwork())
                    .put("instanceName", getInstanceName())
                    .put("instanceId", getInstanceId());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
