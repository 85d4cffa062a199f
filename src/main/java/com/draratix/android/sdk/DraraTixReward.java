/*
 * Immutable description of a reward offered to the user, converted to and from a JSON string.
 * fromJson and toJson use the same four keys, so a round trip keeps the values, apart from
 * valueInDollars passing through a double.
 */
package com.draratix.android.sdk;

import com.draratix.android.sdk.utility.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public final class DraraTixReward {

    @SuppressWarnings({"unused", "RedundantSuppression"})
    public final String title;
    final int rewardId;
    final int maxQuantity;
    final float valueInDollars;

    public static DraraTixReward fromJson(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);

        // With the opt getters, a missing rewardId or maxQuantity becomes 0 and a missing
        // valueInDollars becomes NaN, not an exception.
        int rewardId = jsonObject.optInt("rewardId");
        float valueInDollars = (float) jsonObject.optDouble("valueInDollars");
        int maxQuantity = jsonObject.optInt("maxQuantity");
        String title = Utils.optString(jsonObject, "title");
        return new DraraTixReward(rewardId, valueInDollars, maxQuantity, title);
    }

    /**
     * Represents a reward that can be offered to the user.
     *
     * @param id the reward id
     * @param title the title of the reward, for example, 1 Life, 100 Gems
     */
    @SuppressWarnings({"WeakerAccess", "UnusedDeclaration"})
    public DraraTixReward(int id, float valueInDollars, int maxQuantity, String title) {
        // The constructor asserts the main thread, so fromJson must run on the main thread as
        // well.
        Utils.assertRunningOnMainThread();
        this.rewardId = id;
        this.valueInDollars = valueInDollars;
        this.maxQuantity = maxQuantity;
        this.title = title;
    }

    static String toJson(DraraTixReward reward) throws JSONException {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("rewardId", reward.rewardId);
        if (!Float.isNaN(reward.valueInDollars)) {
            jsonObject.put("valueInDollars", reward.valueInDollars);
        }
        jsonObject.put("maxQuantity", reward.maxQuantity);
        // A null title makes JSONObject.put drop the "title" key instead of writing a value.
        jsonObject.put("title", reward.title);
        return jsonObject.toString();
    }
}
