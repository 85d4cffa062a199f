// Stand-in for Unity LevelPlay's user segment.
package com.unity3d.mediation.segment;

public class LevelPlaySegment {
    private String mName;

    public void setSegmentName(String name) {
        mName = name;
    }

    public String getSegmentName() {
        return mName;
    }
}
