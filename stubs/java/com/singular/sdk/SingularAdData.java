// Stand-in for the Singular SDK's ad-revenue record.
package com.singular.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

public class SingularAdData {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public SingularAdData(String adPlatform, String currency, double revenue) {
        values.put("ad_platform", adPlatform);
        values.put("ad_currency", currency);
        values.put("ad_revenue", revenue);
    }

    private SingularAdData with(String key, String value) {
        values.put(key, value);
        return this;
    }

    public SingularAdData withAdUnitId(String value) {
        return with("ad_unit_id", value);
    }

    public SingularAdData withAdUnitName(String value) {
        return with("ad_unit_name", value);
    }

    public SingularAdData withImpressionId(String value) {
        return with("impression_id", value);
    }

    public SingularAdData withNetworkName(String value) {
        return with("network_name", value);
    }

    public SingularAdData withAdPlacementName(String value) {
        return with("ad_placement_name", value);
    }

    public SingularAdData withAdType(String value) {
        return with("ad_type", value);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
