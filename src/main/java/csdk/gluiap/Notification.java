/*
 * Reads a server notification record from a string-keyed map through ConfigUtil getters and writes
 * the same values back out as a JSON object. All fields are final and set once in the constructor,
 * so an instance is a snapshot of one record. Input and output keys match except for the consumed
 * flag, which is read from "notificationConsumed" and written as "consumed". getNotificationType
 * currently passes the raw notificationType value through unchanged.
 */
package csdk.gluiap;

import csdk.gluiap.util.ConfigUtil;
import csdk.gluiap.util.ISerializableJsonObject;
import csdk.gluiap.util.JsonUtil;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONStringer;

public class Notification implements ISerializableJsonObject {

  public final String errorType;

  public final long eventTimeMillis;

  public final String notificationType;

  public final String subscriptionId;

  public final String orderId;

  public final String transactionId;

  public final String store;

  public final String gameId;

  public final String userId;

  public final String deviceId;

  /**
   * Read from the record key "notificationConsumed" but written under "consumed"; any code that
   * round-trips a notification has to allow for the two names.
   */
  public final boolean consumed;

  public final String packageName;

  public final String passthrough;

  public final String status;

  /**
   * Each field is looked up by its own key in the record, so a key absent from the map yields
   * whatever the matching ConfigUtil getter returns for a missing entry.
   */
  public Notification(Map<String, Object> record) {
    passthrough = ConfigUtil.getString(record, "passthrough");
    packageName = ConfigUtil.getString(record, "packageName");
    eventTimeMillis = ConfigUtil.getLong(record, "eventTimeMillis");
    notificationType = getNotificationType(ConfigUtil.getString(record, "notificationType"));
    subscriptionId = ConfigUtil.getString(record, "subscriptionId");
    orderId = ConfigUtil.getString(record, "orderId");
    transactionId = ConfigUtil.getString(record, "transactionId");
    userId = ConfigUtil.getString(record, "userId");
    deviceId = ConfigUtil.getString(record, "deviceId");
    gameId = ConfigUtil.getString(record, "gameId");
    store = ConfigUtil.getString(record, "store");
    status = ConfigUtil.getString(record, "status");
    errorType = ConfigUtil.getString(record, "errorType");
    consumed = ConfigUtil.getBoolean(record, "notificationConsumed");
  }

  @Override
  public void write(JSONStringer js) throws JSONException {
    JsonUtil.optKeyValue(js, "passthrough", passthrough);
    JsonUtil.optKeyValue(js, "packageName", packageName);
    JsonUtil.optKeyValue(js, "eventTimeMillis", eventTimeMillis);
    JsonUtil.optKeyValue(js, "notificationType", notificationType);
    JsonUtil.optKeyValue(js, "subscriptionId", subscriptionId);
    JsonUtil.optKeyValue(js, "orderId", orderId);
    JsonUtil.optKeyValue(js, "transactionId", transactionId);
    JsonUtil.optKeyValue(js, "userId", userId);
    JsonUtil.optKeyValue(js, "deviceId", deviceId);
    JsonUtil.optKeyValue(js, "gameId", gameId);
    JsonUtil.optKeyValue(js, "store", store);
    JsonUtil.optKeyValue(js, "status", status);
    JsonUtil.optKeyValue(js, "errorType", errorType);
    JsonUtil.optKeyValue(js, "consumed", consumed);
  }

  /**
   * Identity mapping: the stored notificationType is exactly the string found in the record.
   */
  private String getNotificationType(String input) {
    return input;
  }
}
