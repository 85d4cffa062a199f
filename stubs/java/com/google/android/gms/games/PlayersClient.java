// Stand-in for Play Games' PlayersClient.
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PlayersClient {
    PlayersClient() {
    }

    public Task<Player> getCurrentPlayer() {
        Player player = PlayGames.settingPlayer();
        if (!PlayGames.sAuthenticated || player == null) {
            return Tasks.forException(new IllegalStateException("Not signed in"));
        }
        return Tasks.forResult(player);
    }
}
