/*
 * Static helpers that send in-process broadcasts through LocalBroadcastManager for ad-network
 * events, and that look up reward placements. A privacy update is first applied to the given
 * AdvertisingImpl and only then broadcast, so receivers see the new stage after it is set.
 */
package csdk.gluads.util;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import csdk.gluads.PrivacyStatus;
import csdk.gluads.Reward;
import csdk.gluads.impl.AdvertisingImpl;

import java.util.Map;

public class AdvertisingUtil {
    public static void broadcastNetworkIntent(Context context, String action) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(action));
    }

    public static void updatePrivacyInfoAndBroadcast(Context context, String privacyInfo, String network, IAction1<PrivacyStatus> action, AdvertisingImpl advertisingImpl) {
        advertisingImpl.setAdvertisingPrivacyStage(privacyInfo, network, action);
        // The action is "privacy.stage." plus the network, a dot and the privacy info; for
        // example, network "x" with stage "y" gives "privacy.stage.x.y", so a receiver must
        // register for that exact string.
        broadcastNetworkIntent(context, "privacy.stage." + network + "." + privacyInfo);
    }

    public static void broadcastAdMarkup(Context context, String intent, String adUnitID, String adMarkup) {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        Intent localIntent = new Intent(intent);
        localIntent.putExtra("adUnitID", adUnitID);
        localIntent.putExtra("adMarkup", adMarkup);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Returns the key of the first entry, in the map's iteration order, whose Reward matches both
     * item and amount, or null when none match. A visited Reward with a null item throws a
     * NullPointerException.
     */
    public static String findPlacementNameForReward(Map<String, Reward> penguinRewards, String reward, int amount) {
        for (Map.Entry<String, Reward> entry : penguinRewards.entrySet()) {
            if (entry.getValue().item.equals(reward) && entry.getValue().amount == amount) {
                return entry.getKey();
            }
        }
        return null;
    }

    public static boolean isAPIEnabled() {
        return true;
    }
}
