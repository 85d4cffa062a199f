/*
 * Result of a product query delivered through IInAppPurchaseListener.onQueryEvent, holding the
 * product list and an error, and writing them to JSON under the keys products and error.
 */
package csdk.gluiap;

import csdk.gluiap.util.ISerializableJsonObject;
import csdk.gluiap.util.JsonUtil;

import java.util.List;

import org.json.JSONException;
import org.json.JSONStringer;

public class QueryEvent implements ISerializableJsonObject {

  public final List<InAppPurchaseProduct> products;

  public final Throwable error;

  public QueryEvent(List<InAppPurchaseProduct> products, Throwable error) {
    this.products = products;
    this.error = error;
  }

  @Override
  public void write(JSONStringer js) throws JSONException {
    JsonUtil.optKeyValue(js, "products", products);
    JsonUtil.optKeyValue(js, "error", error);
  }
}
