/*
 * Result of a notification query that pairs the list of parsed notifications with an error,
 * writing both into a JSON object under the keys "notifs" and "error".
 */
package csdk.gluiap;

import csdk.gluiap.util.ISerializableJsonObject;
import csdk.gluiap.util.JsonUtil;

import java.util.List;

import org.json.JSONException;
import org.json.JSONStringer;

public class QueryNotificationsEvent implements ISerializableJsonObject {

  public final List<Notification> notifs;

  public final Throwable error;

  public QueryNotificationsEvent(List<Notification> notifs, Throwable error) {
    this.notifs = notifs;
    this.error = error;
  }

  @Override
  public void write(JSONStringer js) throws JSONException {
    JsonUtil.optKeyValue(js, "notifs", notifs);
    JsonUtil.optKeyValue(js, "error", error);
  }
}
