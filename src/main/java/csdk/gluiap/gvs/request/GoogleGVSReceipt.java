/*
 * Copies Google Play receipt fields out of a purchase JSON object and writes them for validation.
 * Subscriptions additionally send purchase time and state and get no developer payload, while
 * one-time purchases get a generated payload flag instead.
 */
package csdk.gluiap.gvs.request;

import csdk.gluiap.util.ISerializableJsonObject;
import csdk.gluiap.util.JsonUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class GoogleGVSReceipt implements ISerializableJsonObject
{
	public String orderId; // Order Id
	public String productId; // Sku Id
	public long purchaseTime;
	public long purchaseState;
	public String packageName;
	public String purchaseToken;
	public String developerPayload;

	/**
	 * Remembered so that write() knows whether to add purchase time and state.
	 */
	private boolean isSub;

	public GoogleGVSReceipt(JSONObject receipt, boolean isSub, boolean isDontSendAll)
	{
		this.orderId = receipt.optString("orderId", null);
		this.productId = receipt.optString("productId", null);
		// An absent time or state defaults to 0.
		this.purchaseTime = receipt.optLong("purchaseTime", 0);
		this.purchaseState = receipt.optLong("purchaseState", 0);
		this.packageName = receipt.optString("packageName", null);
		this.purchaseToken = receipt.optString("purchaseToken", null);

		if (isSub)
		{
			this.developerPayload = null;
		}
		else
		{
			// managedContent is the inverse of isDontSendAll: false yields the payload string
			// {"managedContent":true}.
			Map<String, Object> devPayloadMap = new HashMap<String, Object>();
			devPayloadMap.put("managedContent", !isDontSendAll);
			this.developerPayload = JsonUtil.toJson(devPayloadMap);
		}

		this.isSub = isSub;
	}

	public void write(JSONStringer serializer) throws JSONException
	{
		// receipt.orderId
		JsonUtil.optKeyValue(serializer, "orderId", this.orderId);
		// receipt.productId
		JsonUtil.optKeyValue(serializer, "productId", this.productId);
		// receipt.packageName
		JsonUtil.optKeyValue(serializer, "packageName", this.packageName);
		// receipt.purchaseToken
		JsonUtil.optKeyValue(serializer, "purchaseToken", this.purchaseToken);
		// receipt.developerPayload
		JsonUtil.optKeyValue(serializer, "developerPayload", this.developerPayload);

		// Time and state are always parsed but only written for subscriptions.
		if (this.isSub)
		{
			// receipt.purchaseTime
			JsonUtil.optKeyValue(serializer, "purchaseTime", this.purchaseTime);
			// receipt.purchaseState
			JsonUtil.optKeyValue(serializer, "purchaseState", this.purchaseState);
		}
	}
}
