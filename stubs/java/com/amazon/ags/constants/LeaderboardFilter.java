// Stand-in for Amazon GameCircle's LeaderboardFilter.
package com.amazon.ags.constants;

public enum LeaderboardFilter {
    FRIENDS_ALL_TIME, GLOBAL_ALL_TIME, GLOBAL_DAY, GLOBAL_WEEK
}
