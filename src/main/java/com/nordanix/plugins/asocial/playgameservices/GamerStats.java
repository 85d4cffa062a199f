/*
 * Mutable holder of player statistics, filled by assigning its public fields and handed to
 * onGamerStatsLoaded.
 */
package com.nordanix.plugins.asocial.playgameservices;

public class GamerStats {
    public float averageSessionLength;
    public float churnProbability;
    public int daysSinceLastPlayed;
    public int numberOfPurchases;
    public int numberOfSessions;
    public float sessionPercentile;
    public float spendPercentile;
    public float spendProbability;
}
