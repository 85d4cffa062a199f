/*
 * Immutable record of one subscription award for a user, game and store, holding its award and
 * expiry times, consumption count, status and free-trial flag. It is serialized field by field
 * through JsonUtil.optKeyValue, using each field's own name as the JSON key.
 */
package csdk.gluiap;

import csdk.gluiap.util.ISerializableJsonObject;
import csdk.gluiap.util.JsonUtil;

import org.json.JSONException;
import org.json.JSONStringer;

public class SubscriptionAward implements ISerializableJsonObject {

  public final String awardId;

  public final long awardedTime;

  public final long expiresTime;

  public final String store;

  public final String gameId;

  public final String productId;

  public final String userId;

  public final long consumedCount;

  public final String awardStatus;

  public final boolean isFreeTrial;

  /**
   * The parameter order differs from the field declaration order: productId comes before store,
   * and awardStatus comes before consumedCount. Callers must pass positional arguments in this
   * constructor's order, not the order of the fields.
   */
  public SubscriptionAward(String awardId, long awardedTime, long expiresTime, String productId, String store, String gameId, String userId, String awardStatus, long consumedCount, boolean isFreeTrial) {
    this.awardId = awardId;
    this.awardedTime = awardedTime;
    this.expiresTime = expiresTime;
    this.productId = productId;
    this.store = store;
    this.gameId = gameId;
    this.userId = userId;
    this.awardStatus = awardStatus;
    this.consumedCount = consumedCount;
    this.isFreeTrial = isFreeTrial;
  }

  @Override
  public void write(JSONStringer js) throws JSONException {
    JsonUtil.optKeyValue(js, "awardId", awardId);
    JsonUtil.optKeyValue(js, "awardedTime", awardedTime);
    JsonUtil.optKeyValue(js, "expiresTime", expiresTime);
    JsonUtil.optKeyValue(js, "productId", productId);
    JsonUtil.optKeyValue(js, "store", store);
    JsonUtil.optKeyValue(js, "gameId", gameId);
    JsonUtil.optKeyValue(js, "userId", userId);
    JsonUtil.optKeyValue(js, "awardStatus", awardStatus);
    JsonUtil.optKeyValue(js, "consumedCount", consumedCount);
    JsonUtil.optKeyValue(js, "isFreeTrial", isFreeTrial);
  }
}
