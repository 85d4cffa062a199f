package com.nordanix.plugins.gluanalytics.util;

import java.math.BigDecimal;

public class Conversion {

    /**
     * Converts from USD to cents, rounded to the nearest cent.
     */
    public static long usdToCents(double amountInUsd) {
        return Math.round(100 * amountInUsd);
    }

    /**
     * Converts from cents to USD.
     */
    public static double centsToUsd(long amountInCents) {
        return amountInCents * 0.01d;
    }

    /**
     * Converts from USD to cents, keeping the fraction of a cent.
     */
    public static BigDecimal usdToCentsInDecimal(double amountInUsd) {
        return BigDecimal.valueOf(amountInUsd).movePointRight(2);
    }
}
