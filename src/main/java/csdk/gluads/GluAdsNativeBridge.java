package csdk.gluads;

/**
 * Calls into the game's native code for in-game native ads (Anzu). The native side lives in the
 * game library that the engine activity loads; nativeData is its native-ad instance.
 */
public class GluAdsNativeBridge {
    static native long getNativeData();

    public static native void initNativeAdImpl(long nativeData, boolean debug, String urlScheme);

    static native void initAnzuSDK(String appId, String appKey, boolean testMode, boolean gdprApplies, boolean hasConsent,
                                   boolean underAgeUser, boolean ccpaApplies, boolean ccpaOptOut);

    static native void destroyAnzuSDK();

    static native void loadNativeAd(long nativeData, String placement, String customDataJson);

    static native void showNativeAd(long nativeData, String placement, String customDataJson);

    static native void discardNativeAd(long nativeData, String placement);

    static native void pauseAnzu(long nativeData);

    static native void resumeAnzu(long nativeData);

    /**
     * Native code reports the placement events of its native ads to this listener.
     */
    static native void setListener(long nativeData, IAdvertisingListener listener);
}
