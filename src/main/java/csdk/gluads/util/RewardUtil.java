/*
 * Builds Reward objects from configuration maps and resolves which placement name a rewarded ad
 * should use. getPlacement first looks up the default name in a shared placements map, whose reads
 * are synchronized on the map itself. Failing a direct alias, it takes reward settings from that
 * entry or from a default config and derives a name from them, which may in turn be an alias.
 */
package csdk.gluads.util;

import csdk.gluads.Reward;

import java.util.Map;

public class RewardUtil {
    /**
     * Each key is a placement name and each value is its reward config; a null config gives an
     * empty map.
     */
    public static Map<String, Reward> parseRewardListFromConfig(
            Map<String, Object> configMap) {
        Map<String, Reward> rewardList = Common.createMap();
        if (configMap != null) {
            for (Map.Entry<String, Object> entry : configMap.entrySet()) {
                String placementName = entry.getKey();
                Object rewardConfig = entry.getValue();
                rewardList.put(placementName, toReward(placementName, rewardConfig));
            }
        }
        return rewardList;
    }

    public static Reward toReward(String placementName,
                                  Object rewardConfig) {
        String item = ConfigUtil.getString(rewardConfig, "reward");
        int amount = ConfigUtil.getInteger(rewardConfig, "amount", 0);
        // Each Reward gets a fresh uuid; the amount is 0 if the config lacks one.
        return new Reward(
                Common.uuid(),
                placementName,
                null,
                "rewardedInterstitial",
                item,
                amount);
    }

    /**
     * Works on a copy, so defaultPlacementInfo is never changed. A String entry under the default
     * name is an alias and is returned at once.
     */
    public static PlacementInfo getPlacement(PlacementInfo defaultPlacementInfo, Map<String, Object> placements, Map<String, Object> defaultPlacementConfig, String keyName) {
        Object penguinPlacementRoot;
        PlacementInfo reward = new PlacementInfo(defaultPlacementInfo.mSource, defaultPlacementInfo.mName);

        synchronized (placements) {
            penguinPlacementRoot = placements.get(defaultPlacementInfo.mName);
        }

        if (penguinPlacementRoot != null && penguinPlacementRoot instanceof String) {
            reward.mName = (String) penguinPlacementRoot;
            return reward;
        }

        String reward_name;
        int reward_amount;
        String reward_hash;

        // A Map entry supplies the reward settings and marks the source as the SDK config.
        // Otherwise the default config is used, and the source becomes "APP" only if that config
        // names a reward.
        if (penguinPlacementRoot != null && penguinPlacementRoot instanceof Map) {
            reward_name = ConfigUtil.getString(penguinPlacementRoot, "reward", null);
            reward_amount = ConfigUtil.getInteger(penguinPlacementRoot, "amount", 0);
            reward_hash = ConfigUtil.getString(penguinPlacementRoot, "hash", null);
            reward.mSource = "SDK (penguin)";
        } else {
            reward_name = ConfigUtil.getString(defaultPlacementConfig, "reward", null);
            reward_amount = ConfigUtil.getInteger(defaultPlacementConfig, "amount", 0);
            reward_hash = ConfigUtil.getString(defaultPlacementConfig, "hash", null);
            if (reward_name != null) {
                reward.mSource = "APP";
            }
        }

        // A hash replaces the name outright. Otherwise the name is reward, keyName and amount
        // joined; for example, "coins", "_" and 50 give "coins_50", which may itself be a String
        // alias in placements. With neither a hash nor a reward, the default name is kept.
        if (reward_hash != null) {
            reward.mName = reward_hash;
        } else if (reward_name != null) {
            reward.mName = reward_name + keyName + String.valueOf(reward_amount);

            synchronized (placements) {
                penguinPlacementRoot = placements.get(reward.mName);
            }

            if (penguinPlacementRoot != null && penguinPlacementRoot instanceof String) {
                reward.mName = (String) penguinPlacementRoot;
            }
        }

        return reward;
    }
}
