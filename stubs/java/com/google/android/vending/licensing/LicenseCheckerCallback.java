// Stand-in for the Play licensing library (LVL): the answer to a licence check.
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {
    int NOT_LICENSED = 0x0231;

    void dontAllow(int reason);
}
