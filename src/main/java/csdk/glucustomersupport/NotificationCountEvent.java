/*
 * Pairs a notification count with an error that may be null, and writes them to JSON under the
 * keys "count" and "error".
 */
package csdk.glucustomersupport;

import csdk.glucustomersupport.util.ISerializableJsonObject;
import csdk.glucustomersupport.util.JsonUtil;

import org.json.JSONException;
import org.json.JSONStringer;

public class NotificationCountEvent implements ISerializableJsonObject {

    public final int count;

    public final Throwable error;

    public NotificationCountEvent(int count, Throwable error) {
        this.count = count;
        this.error = error;
    }

    @Override
    public void write(JSONStringer js) throws JSONException {
        // count is a primitive int, so it is always passed to optKeyValue, 0 included, and it
        // cannot be null.
        JsonUtil.optKeyValue(js, "count", count);
        JsonUtil.optKeyValue(js, "error", error);
    }
}
