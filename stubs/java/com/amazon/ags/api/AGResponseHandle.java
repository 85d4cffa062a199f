// Stand-in for Amazon GameCircle's AGResponseHandle: the response goes to the callback on the main
// thread.
package com.amazon.ags.api;

import android.os.Handler;
import android.os.Looper;

public class AGResponseHandle<T> {
    private final T mResponse;

    public AGResponseHandle(T response) {
        mResponse = response;
    }

    public void setCallback(AGResponseCallback<T> callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onComplete(mResponse));
    }
}
