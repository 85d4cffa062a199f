/*
 * Packs four identifiers (device, user, rev and session) into separate {type, value} maps and
 * writes each one under its own key.
 */
package csdk.gluiap.gvs.request;

import android.text.TextUtils;

import csdk.gluiap.util.Common;
import csdk.gluiap.util.ISerializableJsonObject;
import csdk.gluiap.util.JsonUtil;
import csdk.gluiap.util.log.YLogger;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONStringer;

public class GVSIdentifier implements ISerializableJsonObject
{
	public final Map<String, String> deviceAttribute;
	public final Map<String, String> userAttribute;
	public final Map<String, String> revIDAttribute;
	public final Map<String, String> sessionIDAttribute;

	/**
	 * Values are stored as given, including null.
	 */
	public GVSIdentifier(String playerId, String deviceId, String revId, String sessionId)
	{
		this.deviceAttribute = Common.createMap();
		this.deviceAttribute.put("type", "deviceId");
		this.deviceAttribute.put("value", deviceId);

		this.userAttribute = Common.createMap();
		this.userAttribute.put("type", "userId");
		this.userAttribute.put("value", playerId);

		this.revIDAttribute = Common.createMap();
		this.revIDAttribute.put("type", "revid");
		this.revIDAttribute.put("value", revId);

		this.sessionIDAttribute = Common.createMap();
		this.sessionIDAttribute.put("type", "sess_id");
		this.sessionIDAttribute.put("value", sessionId);
	}

	public void write(JSONStringer serializer) throws JSONException
	{
		JsonUtil.optKeyValue(serializer, "deviceAttribute", this.deviceAttribute);
		JsonUtil.optKeyValue(serializer, "userAttribute", this.userAttribute);
		// The JSON keys are spelled "revIdAttribute" and "sessionIdAttribute" independently of the
		// field names, so renaming the fields does not change the output.
		JsonUtil.optKeyValue(serializer, "revIdAttribute", this.revIDAttribute);
		JsonUtil.optKeyValue(serializer, "sessionIdAttribute", this.sessionIDAttribute);
	}

	/**
	 * Only an empty device ID or player ID logs a warning; the rev and session IDs are not
	 * checked. Neither warning stops construction, and the device-ID warning uses the generic
	 * analytics message.
	 */
	public static GVSIdentifier build(YLogger logger, String playerId, String deviceId, String revId, String sessionId)
	{
		if (TextUtils.isEmpty(deviceId))
		{
			logger.w("GVS.REQUEST.BODY.ERROR", "m", "missing analytics information.");
		}

		if (TextUtils.isEmpty(playerId))
		{
			logger.w("GVS.REQUEST.BODY.ERROR", "m", "missing user ID.");
		}

		return new GVSIdentifier(playerId, deviceId, revId, sessionId);
	}
}
