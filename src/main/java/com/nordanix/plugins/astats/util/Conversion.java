package com.nordanix.plugins.astats.util;

public class Conversion {

	/**
	 * Converts from cents to USD.
	 * @param amountInCents Amount in cents.
	 * @return Amount in USD.
	 */
	public static double centsToUsd(int amountInCents) {
		// For example, 250 cents gives 2.5, subject to ordinary double precision.
		return amountInCents * 0.01d;
	}
	
	/**
	 * Converts from USD to cents.
	 * @param amountInUsd Amount in USD.
	 * @return Amount in cents.
	 */
	public static int usdToCents(double amountInUsd) {
		// Adding .5 before truncation rounds positive amounts, so 1.999 gives 200; negative
		// amounts are not rounded symmetrically.
		return (int) ((100 * amountInUsd) + .5); // + 0.5 for rounding.
	}
	
}
