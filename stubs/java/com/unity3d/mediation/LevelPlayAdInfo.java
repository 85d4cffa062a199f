// Stand-in for Unity LevelPlay's ad info.
package com.unity3d.mediation;

public class LevelPlayAdInfo {
    public final String adUnitId;

    public LevelPlayAdInfo(String adUnitId) {
        this.adUnitId = adUnitId;
    }
}
