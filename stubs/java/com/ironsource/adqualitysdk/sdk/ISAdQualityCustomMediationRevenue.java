// Stand-in for the ironSource Ad Quality SDK's revenue of one impression.
package com.ironsource.adqualitysdk.sdk;

public class ISAdQualityCustomMediationRevenue {
    public final ISAdQualityMediationNetwork mediationNetwork;
    public final ISAdQualityAdType adType;
    public final String placement;
    public final double revenue;

    private ISAdQualityCustomMediationRevenue(Builder builder) {
        mediationNetwork = builder.mMediationNetwork;
        adType = builder.mAdType;
        placement = builder.mPlacement;
        revenue = builder.mRevenue;
    }

    public static class Builder {
        private ISAdQualityMediationNetwork mMediationNetwork;
        private ISAdQualityAdType mAdType;
        private String mPlacement;
        private double mRevenue;

        public Builder setMediationNetwork(ISAdQualityMediationNetwork network) {
            mMediationNetwork = network;
            return this;
        }

        public Builder setAdType(ISAdQualityAdType adType) {
            mAdType = adType;
            return this;
        }

        public Builder setPlacement(String placement) {
            mPlacement = placement;
            return this;
        }

        public Builder setRevenue(double revenue) {
            mRevenue = revenue;
            return this;
        }

        public ISAdQualityCustomMediationRevenue build() {
            return new ISAdQualityCustomMediationRevenue(this);
        }
    }
}
