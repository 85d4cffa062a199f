// Stand-in for Google Mobile Ads' RequestConfiguration (its builder's test device ids).
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.List;

public class RequestConfiguration {
    public static class Builder {
        private final List<String> mTestDeviceIds = new ArrayList<>();

        public Builder setTestDeviceIds(List<String> testDeviceIds) {
            mTestDeviceIds.clear();
            mTestDeviceIds.addAll(testDeviceIds);
            return this;
        }
    }
}
