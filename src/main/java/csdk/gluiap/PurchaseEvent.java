/*
 * Immutable record of one purchase outcome for IInAppPurchaseListener.onPurchaseEvent that can
 * also write itself as JSON. The constructor stores each argument as given, so extra is the
 * caller's map itself, and write emits all seven fields under their field names in declaration
 * order.
 */
package csdk.gluiap;

import csdk.gluiap.util.ISerializableJsonObject;
import csdk.gluiap.util.JsonUtil;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONStringer;

public class PurchaseEvent implements ISerializableJsonObject {

  public final String productId;

  /**
   * purchasePending, purchaseSuccessful, purchaseFailed, purchaseDeferred, purchaseRestored or
   * purchaseRestoreFailed.
   */
  public final String transactionState;

  public final String transactionId;

  public final String receipt;

  public final String validationRequestBody;

  public final Throwable error;

  public final Map<String, Object> extra;

  public PurchaseEvent(String productId, String transactionState, String transactionId, String receipt, String validationRequestBody, Throwable error, Map<String, Object> extra) {
    this.productId = productId;
    this.transactionState = transactionState;
    this.transactionId = transactionId;
    this.receipt = receipt;
    this.validationRequestBody = validationRequestBody;
    this.error = error;
    this.extra = extra;
  }

  @Override
  public void write(JSONStringer js) throws JSONException {
    // Each field goes through JsonUtil.optKeyValue, so how null values and the Throwable are
    // rendered is decided there.
    JsonUtil.optKeyValue(js, "productId", productId);
    JsonUtil.optKeyValue(js, "transactionState", transactionState);
    JsonUtil.optKeyValue(js, "transactionId", transactionId);
    JsonUtil.optKeyValue(js, "receipt", receipt);
    JsonUtil.optKeyValue(js, "validationRequestBody", validationRequestBody);
    JsonUtil.optKeyValue(js, "error", error);
    JsonUtil.optKeyValue(js, "extra", extra);
  }
}
