// Stand-in for the Facebook SDK's LoginManager: the Facebook login activity answers with the
// signed-in user's "user_id", "token" and granted "permissions" (a string array).
package com.facebook.login;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.internal.FacebookDialogBase;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

public class LoginManager {
    private static final LoginManager sInstance = new LoginManager();

    private CallbackManager mCallbackManager;
    private FacebookCallback<LoginResult> mCallback;

    public static LoginManager getInstance() {
        return sInstance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        mCallbackManager = callbackManager;
        mCallback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Bundle extras = new Bundle();
        extras.putStringArray("permissions", permissions.toArray(new String[0]));
        FacebookDialogBase.start(activity, "login", extras, mCallbackManager, mCallback, result -> {
            String[] granted = result.getStringArray("permissions");
            // A result missing "token" or "user_id" gives a token that holds null, whereas the
            // Facebook SDK's AccessToken constructor throws for an empty token or user id.
            AccessToken token = new AccessToken(result.getString("token"), result.getString("user_id"),
                    new HashSet<>(Arrays.asList(granted != null ? granted : new String[0])));
            AccessToken.setCurrentAccessToken(token);
            return new LoginResult(token);
        });
    }
}
