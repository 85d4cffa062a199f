// Stand-in for the Singular SDK's internal logger: writes to Android's log under the given tag.
package com.singular.sdk.internal;

import android.util.Log;

public class SingularLog {
    private final String tag;

    private SingularLog(String tag) {
        this.tag = tag;
    }

    public static SingularLog getLogger(String tag) {
        return new SingularLog(tag);
    }

    public void debug(String message) {
        Log.d(tag, message);
    }
}
