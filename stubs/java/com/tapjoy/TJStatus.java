// Stand-in for the Tapjoy SDK's three-state privacy status and the int it is stored as.
package com.tapjoy;

public enum TJStatus {
    FALSE(0), TRUE(1), UNKNOWN(2);

    private final int value;

    TJStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** The status stored as the given int; UNKNOWN for any other int. */
    public static TJStatus valueOf(int value) {
        for (TJStatus status : values()) {
            if (status.value == value) {
                return status;
            }
        }
        return UNKNOWN;
    }
}
