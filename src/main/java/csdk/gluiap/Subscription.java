/*
 * Immutable record of one subscription: product id, purchase and expiry times as longs, and a
 * free-trial flag, written to JSON under the same four names.
 */
package csdk.gluiap;

import csdk.gluiap.util.ISerializableJsonObject;
import csdk.gluiap.util.JsonUtil;

import org.json.JSONException;
import org.json.JSONStringer;

public class Subscription implements ISerializableJsonObject {

  public final String productId;

  /**
   * The unit and epoch of both dates are whatever the creator passes; nothing here converts them.
   */
  public final long purchaseDate;

  public final long expiresDate;

  public final boolean isFreeTrial;

  public Subscription(String productId, long purchaseDate, long expiresDate, boolean isFreeTrial) {
    this.productId = productId;
    this.purchaseDate = purchaseDate;
    this.expiresDate = expiresDate;
    this.isFreeTrial = isFreeTrial;
  }

  @Override
  public void write(JSONStringer js) throws JSONException {
    JsonUtil.optKeyValue(js, "productId", productId);
    JsonUtil.optKeyValue(js, "purchaseDate", purchaseDate);
    JsonUtil.optKeyValue(js, "expiresDate", expiresDate);
    JsonUtil.optKeyValue(js, "isFreeTrial", isFreeTrial);
  }
}
