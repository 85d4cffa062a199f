package csdk.glucentralservices.eventbus;

import csdk.glucentralservices.util.JsonUtil;

import java.io.IOException;
import java.io.StringReader;
import java.util.Map;

import android.util.JsonReader;

import org.json.JSONException;

/**
 * JSON conversion of the event data that crosses to and from native code.
 */
class CollectionUtil {
	public static String toJSON(Map<String, Object> data) {
		return JsonUtil.toJson(data);
	}

	/**
	 * Gives a Map, a List or a primitive, whatever the JSON holds.
	 */
	public static Object parseJSON(String json) throws JSONException {
		JsonReader reader = new JsonReader(new StringReader(json));
		try {
			reader.setLenient(true);
			return JsonUtil.Api11.parseJsonValue(reader);
		} catch (IOException | IllegalStateException e) {
			throw new JSONException(e.toString());
		} finally {
			try {
				reader.close();
			} catch (IOException ignored) {
			}
		}
	}
}
