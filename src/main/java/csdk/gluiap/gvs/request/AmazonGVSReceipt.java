/*
 * Holds the Amazon receipt fields sent for validation, copied from a store receipt JSON object
 * together with a separately supplied user ID, and writes them out as JSON key/value pairs.
 */
package csdk.gluiap.gvs.request;

import csdk.gluiap.util.ISerializableJsonObject;
import csdk.gluiap.util.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class AmazonGVSReceipt implements ISerializableJsonObject
{
	public String receiptId; // Amazon Receipt Id
	public String userId; // Amazon User Id
	public String sku; // Consumable SKU
	public String purchaseDate; // Purchase Date
	public String itemType; // Item Type

	public AmazonGVSReceipt(JSONObject receipt, String userId)
	{
		// Missing keys become null instead of throwing.
		this.receiptId = receipt.optString("receiptId", null);
		this.userId = userId;
		this.sku = receipt.optString("sku", null);
		this.purchaseDate = receipt.optString("purchaseDate", null);
		this.itemType = receipt.optString("itemType", null);
	}

	/**
	 * Writes members into the current object; subclasses call this first and then append their own
	 * keys.
	 */
	public void write(JSONStringer serializer) throws JSONException
	{
		JsonUtil.optKeyValue(serializer, "receiptId", this.receiptId);
		JsonUtil.optKeyValue(serializer, "userId", this.userId);
		JsonUtil.optKeyValue(serializer, "sku", this.sku);
		JsonUtil.optKeyValue(serializer, "purchaseDate", this.purchaseDate);
		JsonUtil.optKeyValue(serializer, "itemType", this.itemType);
	}
}
