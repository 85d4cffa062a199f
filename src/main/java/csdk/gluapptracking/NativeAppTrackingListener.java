/*
 * Forwards deep-link events to a native object identified by a long handle, where zero means
 * released. destroy clears the handle and frees the native side once, and events that arrive
 * afterwards are dropped.
 */
package csdk.gluapptracking;

/**
 * Bridge that forwards details (of <em>IAppTrackingListener</em>) from Java to Native
 */
public class NativeAppTrackingListener implements IAppTrackingListener {
    private long mNativeData;

    public NativeAppTrackingListener(long lNativeData) {
        mNativeData = lNativeData;
    }

    public void destroy() {
        // Locking on this keeps a concurrent onDeepLinkEvent from using the handle while it is
        // being freed; a second destroy sees zero and does nothing.
        synchronized (this) {
            long lNativeData = mNativeData;
            mNativeData = 0;
            if (lNativeData != 0) {
                destroy(lNativeData);
            }
        }
    }

    @Override
    public void onDeepLinkEvent(DeepLinkEvent deepLinkEvent) {
        synchronized (this) {
            long lNativeData = mNativeData;
            if (lNativeData != 0) {
                onDeepLinkEvent(lNativeData, deepLinkEvent);
            }
        }
    }

    // region Native-Methods

    /**
     * @param nativeData Pointer to native-instance
     */
    private static native void destroy(long nativeData);

    private static native void onDeepLinkEvent(long nativeData, DeepLinkEvent deepLinkEvent);
    // endregion
}
