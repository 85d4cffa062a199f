// Stand-in for the ironSource Ad Quality SDK: keeps the user id and the revenues it is sent.
package com.ironsource.adqualitysdk.sdk;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class IronSourceAdQuality {
    private static final IronSourceAdQuality INSTANCE = new IronSourceAdQuality();

    public volatile String userId;
    public final List<ISAdQualityCustomMediationRevenue> revenues = new CopyOnWriteArrayList<>();

    public static IronSourceAdQuality getInstance() {
        return INSTANCE;
    }

    public void changeUserId(String userId) {
        this.userId = userId;
    }

    public void sendCustomMediationRevenue(ISAdQualityCustomMediationRevenue revenue) {
        revenues.add(revenue);
    }
}
