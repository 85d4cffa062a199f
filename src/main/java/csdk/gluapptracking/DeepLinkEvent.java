/*
 * Record of one captured deep link: the link, pass-through data, whether it was deferred, and its
 * URL parameters. write emits these as JSON key/value pairs through JsonUtil, and toMap puts them
 * into a map under the same four keys.
 */
package csdk.gluapptracking;

import csdk.gluapptracking.util.ISerializableJsonObject;
import csdk.gluapptracking.util.JsonUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * Represents a deep link event
 */
public class DeepLinkEvent implements ISerializableJsonObject {
    public final String deepLink;
    public final String passThrough;
    public final boolean isDeferred;
    /**
     * Stored as passed, not copied, so later changes to the caller's map show up here and in both
     * output forms.
     */
    public final Map<String, String> urlParameters;

    public DeepLinkEvent(String deepLink, String passThrough, boolean isDeferred, Map<String, String> urlParameters) {
        this.deepLink       = deepLink;
        this.passThrough    = passThrough;
        this.isDeferred     = isDeferred;
        this.urlParameters  = urlParameters;
    }

    @Override
    public void write(JSONStringer jsonStringer) throws JSONException {
        JsonUtil.optKeyValue(jsonStringer, "deepLink", deepLink);
        JsonUtil.optKeyValue(jsonStringer, "passThrough", passThrough);
        JsonUtil.optKeyValue(jsonStringer, "isDeferred", isDeferred);
        JsonUtil.optKeyValue(jsonStringer, "urlParameters", urlParameters);
    }

    /**
     * Builds a new HashMap on each call; null fields become null values, and isDeferred is boxed
     * to a Boolean.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("deepLink", deepLink);
        map.put("passThrough", passThrough);
        map.put("isDeferred", isDeferred);
        map.put("urlParameters", urlParameters);
        return map;
    }
}
