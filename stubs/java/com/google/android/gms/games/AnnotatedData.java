// Stand-in for Play Games' AnnotatedData: data and whether it came from a stale cache.
package com.google.android.gms.games;

public class AnnotatedData<T> {
    private final T mData;

    AnnotatedData(T data) {
        mData = data;
    }

    public T get() {
        return mData;
    }

    public boolean isStale() {
        return false;
    }
}
