/*
 * Result of a subscription award query for IInAppPurchaseListener.onQuerySubscriptionAwardsEvent:
 * the award list and an error, written to JSON under the keys awards and error in that order.
 */
package csdk.gluiap;

import csdk.gluiap.util.ISerializableJsonObject;
import csdk.gluiap.util.JsonUtil;

import java.util.List;

import org.json.JSONException;
import org.json.JSONStringer;

public class QuerySubscriptionAwardsEvent implements ISerializableJsonObject {

  public final List<SubscriptionAward> awards;

  public final Throwable error;

  public QuerySubscriptionAwardsEvent(List<SubscriptionAward> awards, Throwable error) {
    this.awards = awards;
    this.error = error;
  }

  @Override
  public void write(JSONStringer js) throws JSONException {
    JsonUtil.optKeyValue(js, "awards", awards);
    JsonUtil.optKeyValue(js, "error", error);
  }
}
