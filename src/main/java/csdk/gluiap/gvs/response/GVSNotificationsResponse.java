/*
 * Turns the "gameServerPayloads" array of a GVS response into Notification objects, each built
 * from the non-null properties of one payload. build stores any JSONException in jsonError instead
 * of throwing. getError treats the codes "NO_DATA" and "OK" as no error.
 */
package csdk.gluiap.gvs.response;

import csdk.gluiap.Notification;
import csdk.gluiap.util.JsonUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class GVSNotificationsResponse extends GVSResponse {

    public Notification[] notifs;

    @Override
    public Throwable getError() {
        Throwable ret = super.getError();
        // Only a server code is forgiven. A parse failure, or any other non-empty code, is still
        // returned as an error.
        if (ret != null && jsonError == null && errorCode != null) {
            if (errorCode.equals("NO_DATA") || errorCode.equals("OK")) {
                ret = null;
            }
        }
        return ret;
    }

    @Override
    public void write(JSONStringer oToJson) throws JSONException {
        super.write(oToJson);
        JsonUtil.optKeyValue(oToJson, "notifs", notifs);
    }

    public static GVSNotificationsResponse build(String jsonString) {
        GVSNotificationsResponse ret = new GVSNotificationsResponse();
        try {
            JSONObject json = new JSONObject(jsonString);
            JSONArray notifsArray = json.optJSONArray("gameServerPayloads");
            // A missing or empty array leaves notifs null rather than a zero-length array. An
            // entry that is not an object leaves a null slot: [{"a":1}, 5] gives an array of
            // length 2 with notifs[1] null.
            if (notifsArray != null && notifsArray.length() > 0) {
                ret.notifs = new Notification[notifsArray.length()];
                for (int i = 0; i < notifsArray.length(); ++i) {
                    JSONObject notifsJson = notifsArray.optJSONObject(i);
                    if (notifsJson != null) {
                        // names() is null for an empty object
                        JSONArray names = notifsJson.names();
                        Map<String, Object> props = new HashMap<>();
                        for (int j = 0; names != null && j < names.length(); ++j) {
                            String key = names.optString(j);
                            // Keys whose value is JSON null are dropped. Other values are stored
                            // as opt returns them, so nested objects and arrays stay as JSONObject
                            // and JSONArray.
                            if (!notifsJson.isNull(key)) {
                                props.put(key, notifsJson.opt(key));
                            }
                        }
                        ret.notifs[i] = new Notification(props);
                    }
                }
            }
            // A parse failure before this point leaves both error fields null.
            ret.errorCode = JsonUtil.optString(json,"errorCode",null);
            ret.errorDescription = JsonUtil.optString(json,"errorDescription",null);
        } catch (JSONException e) {
            ret.jsonError = e;
        }

        return ret;
    }
}
