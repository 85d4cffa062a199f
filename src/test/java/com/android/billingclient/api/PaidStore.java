// Test-only switch of the billing stand-in: its purchase flows end paid, and a test starts with an empty store.
package com.android.billingclient.api;

public class PaidStore {
    public static void setPaid(boolean paid) {
        BillingClient.paid = paid;
    }

    /** Purchases the store holds (not consumed). */
    public static int owned() {
        return BillingClient.purchases.size();
    }

    public static void clear() {
        BillingClient.paid = false;
        BillingClient.catalogue.clear();
        BillingClient.purchases.clear();
    }
}
