// Stand-in for the Play licensing library (LVL): there is no Play licensing service here, so every check is refused.
package com.google.android.vending.licensing;

import android.content.Context;
import android.util.Log;

public class LicenseChecker {
    private final Context mContext;
    private final int mKeyCount;

    /** The salt and key(s) would protect the licence cache and verify a signed licensed reply; none comes here. */
    public LicenseChecker(Context context, byte[] salt, String[] publicKeys) {
        mContext = context;
        mKeyCount = publicKeys.length;
    }

    public void checkAccess(LicenseCheckerCallback callback) {
        Log.i("LicenseChecker", "Licence check for " + mContext.getPackageName() + " (" + mKeyCount + " key(s)): not licensed");
        callback.dontAllow(LicenseCheckerCallback.NOT_LICENSED);
    }
}
