// Stand-in for Unity LevelPlay's ad error.
package com.unity3d.mediation;

/**
 * No error code or getters, unlike LevelPlay's.
 */
public class LevelPlayAdError {
    private final String mAdUnitId;
    private final String mMessage;

    public LevelPlayAdError(String adUnitId, String message) {
        mAdUnitId = adUnitId;
        mMessage = message;
    }

    @Override
    public String toString() {
        return "LevelPlayAdError(" + mAdUnitId + "): " + mMessage;
    }
}
