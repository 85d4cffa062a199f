// Stand-in for Play Games' GamesSignInClient (see PlayGames for the settings it reads).
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GamesSignInClient {
    GamesSignInClient() {
    }

    /** Silent check: true once the player signed in before. */
    public Task<AuthenticationResult> isAuthenticated() {
        return Tasks.forResult(new AuthenticationResult(PlayGames.sAuthenticated && PlayGames.settingPlayer() != null));
    }

    /** Explicit sign-in: succeeds for the player the setting names. */
    public Task<AuthenticationResult> signIn() {
        if (PlayGames.settingPlayer() == null) {
            PlayGames.sAuthenticated = false;
            return Tasks.forException(new IllegalStateException("Sign-in failed: no player (setting playgames.player)"));
        }
        PlayGames.sAuthenticated = true;
        return Tasks.forResult(new AuthenticationResult(true));
    }
}
