// Stand-in for the Facebook SDK's AccessToken: the token of the signed-in user, if any.
package com.facebook;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The current token is kept only in memory here, whereas the Facebook SDK also saves it to a cache
 * on the device.
 */
public class AccessToken {
    private static AccessToken sCurrent;

    private final String mToken;
    private final String mUserId;
    private final Set<String> mPermissions;

    public AccessToken(String token, String userId, Set<String> permissions) {
        mToken = token;
        mUserId = userId;
        mPermissions = Collections.unmodifiableSet(new HashSet<>(permissions));
    }

    public static AccessToken getCurrentAccessToken() {
        return sCurrent;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        sCurrent = token;
    }

    public String getToken() {
        return mToken;
    }

    public String getUserId() {
        return mUserId;
    }

    public Set<String> getPermissions() {
        return mPermissions;
    }
}
