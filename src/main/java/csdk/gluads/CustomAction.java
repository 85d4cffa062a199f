/*
 * Carries a named custom action with a map of extra values and writes both as JSON entries.
 */
package csdk.gluads;

import csdk.gluads.util.ISerializableJsonObject;
import csdk.gluads.util.JsonUtil;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONStringer;

public class CustomAction implements ISerializableJsonObject {
    public final String action;
    public final Map<String, Object> extra;

    public CustomAction(String action, Map<String, Object> extra) {
        this.action = action;
        this.extra = extra;
    }

    @Override
    public void write(final JSONStringer writer) throws JSONException {
        JsonUtil.optKeyValue(writer, "action", action);
        JsonUtil.optKeyValue(writer, "extra", extra);
    }
}
