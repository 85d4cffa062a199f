/*
 * Result of a subscription query for IInAppPurchaseListener.onQuerySubscriptionsEvent: the
 * subscription list and an error, both stored as given and written to JSON under the keys
 * subscriptions and error.
 */
package csdk.gluiap;

import csdk.gluiap.util.ISerializableJsonObject;
import csdk.gluiap.util.JsonUtil;

import java.util.List;

import org.json.JSONException;
import org.json.JSONStringer;

public class QuerySubscriptionsEvent implements ISerializableJsonObject {

  public final List<Subscription> subscriptions;

  public final Throwable error;

  public QuerySubscriptionsEvent(List<Subscription> subscriptions, Throwable error) {
    this.subscriptions = subscriptions;
    this.error = error;
  }

  @Override
  public void write(JSONStringer js) throws JSONException {
    JsonUtil.optKeyValue(js, "subscriptions", subscriptions);
    JsonUtil.optKeyValue(js, "error", error);
  }
}
