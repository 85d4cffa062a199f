// Stand-in for Amazon GameCircle's AGResponseCallback.
package com.amazon.ags.api;

public interface AGResponseCallback<T> {
    void onComplete(T result);
}
