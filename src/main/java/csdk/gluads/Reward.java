/*
 * Holds one reward as final fields and writes them as JSON key-value pairs. toJson turns the
 * record into a string.
 */
package csdk.gluads;

import csdk.gluads.util.ISerializableJsonObject;
import csdk.gluads.util.JsonUtil;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * Advertising reward.
 */
public class Reward implements ISerializableJsonObject {
    public final String identifier;
    public final String placement;
    public final String mediationNetwork;
    public final String advertisementType;
    /**
     * Rewarded item type name.
     */
    public final String item;
    public final int amount;

    public Reward(String id, String placement, String mediationNetwork, String type, String item, int amount) {
        this.identifier = id;
        this.placement = placement;
        this.mediationNetwork = mediationNetwork;
        this.advertisementType = type;
        this.item = item;
        this.amount = amount;
    }

    @Override
    public void write(JSONStringer stringer) throws JSONException {
        JsonUtil.optKeyValue(stringer, "identifier", this.identifier);
        JsonUtil.optKeyValue(stringer, "placement", this.placement);
        JsonUtil.optKeyValue(stringer, "mediationNetwork", this.mediationNetwork);
        JsonUtil.optKeyValue(stringer, "advertisementType", this.advertisementType);
        JsonUtil.optKeyValue(stringer, "item", this.item);
        // amount is written directly rather than through optKeyValue, so the key is present for
        // every value, zero included: an amount of 0 gives "amount":0.
        stringer.key("amount").value(this.amount);
    }

    /**
     * Delegates to JsonUtil.toJson with this object, and that method in turn relies on write
     * above.
     */
    public String toJson() {
        return JsonUtil.toJson(this);
    }
}
