// Stand-in for the ironSource Ad Quality SDK's mediation networks.
package com.ironsource.adqualitysdk.sdk;

public enum ISAdQualityMediationNetwork {
    SELF_MEDIATED
}
