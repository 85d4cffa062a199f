/*
 * Gives Unity null-free access to native ad fields. String fields go through Common.str, and
 * missing images become a placeholder NativeImage. The nativeAd argument itself must not be null,
 * or each getter throws NullPointerException.
 */
package com.nordanix.plugins.aads.unity;

import com.nordanix.plugins.aads.nativeads.INativeAd;
import com.nordanix.plugins.aads.nativeads.NativeImage;
import com.nordanix.plugins.aads.util.Common;

/**
 * Static utilities for {@link INativeAd}.
 */
public class UnityNativeAdHelper {
    public static String getBody(INativeAd nativeAd) {
        return Common.str(nativeAd.getBody());
    }

    public static String getCallToAction(INativeAd nativeAd) {
        return Common.str(nativeAd.getCallToAction());
    }

    /**
     * Returns the {@link NativeImage} for coverImage.
     *
     * Never returns null; an empty image is returned instead.
     * @param nativeAd the {@link INativeAd}
     */
    public static NativeImage getCoverImage(INativeAd nativeAd) {
        return nonNullNativeImage(nativeAd.getCoverImage());
    }

    public static NativeImage getIcon(INativeAd nativeAd) {
        return nonNullNativeImage(nativeAd.getIcon());
    }

    public static String getPlacement(INativeAd nativeAd) {
        return Common.str(nativeAd.getPlacement());
    }

    public static NativeImage getPrivacyInformationIcon(INativeAd nativeAd) {
        return nonNullNativeImage(nativeAd.getPrivacyInformationIcon());
    }

    public static String getPrivacyInformationIconLinkUrl(INativeAd nativeAd) {
        return Common.str(nativeAd.getPrivacyInformationIconLinkUrl());
    }

    public static String getSubtitle(INativeAd nativeAd) {
        return Common.str(nativeAd.getSubtitle());
    }

    public static String getTitle(INativeAd nativeAd) {
        return Common.str(nativeAd.getTitle());
    }

    private static NativeImage nonNullNativeImage(NativeImage image) {
        // The placeholder is built from an empty string and two zeros. A new instance is made on
        // each call.
        return image == null ? new NativeImage("", 0, 0) : image;
    }
}
