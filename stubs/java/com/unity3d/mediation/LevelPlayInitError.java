// Stand-in for Unity LevelPlay's init error.
package com.unity3d.mediation;

/**
 * No code or getters, unlike LevelPlay's.
 */
public class LevelPlayInitError {
    private final String mMessage;

    public LevelPlayInitError(String message) {
        mMessage = message;
    }

    @Override
    public String toString() {
        return "LevelPlayInitError: " + mMessage;
    }
}
