// Test-only switch of the Amazon Appstore stand-in: its purchases end paid, and a test starts with an empty store.
package com.amazon.device.iap;

public class PaidAppstore {
    public static void setPaid(boolean paid) {
        PurchasingService.paid = paid;
    }

    public static void clear() {
        PurchasingService.paid = false;
        PurchasingService.catalogue.clear();
        PurchasingService.receipts.clear();
    }
}
