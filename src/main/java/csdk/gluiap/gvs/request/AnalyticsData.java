/*
 * Collects the analytics values attached to a validation request: environment, game ID, and local
 * price and currency taken from the product. The receipt environment and client IP are read from
 * StringStore when the object is constructed. build() decides which price to report and whether
 * catalog and sale amounts go into the client data.
 */
package csdk.gluiap.gvs.request;

import android.text.TextUtils;

import csdk.gluiap.InAppPurchaseProduct;
import csdk.gluiap.kvstore.StringStore;
import csdk.gluiap.util.ISerializableJsonObject;
import csdk.gluiap.util.JsonUtil;
import csdk.gluiap.util.log.YLogger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONStringer;

public class AnalyticsData implements ISerializableJsonObject
{
	public final String analyticsEnvironment;
	public final String receiptEnvironment;
	public final String analyticsGameId;
	public final String localCurrencyCode;
	public final Double localCurrencyAmount;
	public final String clientIp;
	public final Map<String, Object> analyticsClientData;

	public AnalyticsData(String env, String gameId, String currencyCode, Double amount, Map<String, Object> clientData)
	{
		this.analyticsEnvironment = env;
		// Read from the key-value store at construction time, so it reflects whatever is stored at
		// that moment.
		this.receiptEnvironment = StringStore.get(StringStore.Key.RECEIPT_ENVIRONMENT);
		this.analyticsGameId = gameId;
		this.localCurrencyCode = currencyCode;
		this.localCurrencyAmount = amount;
		this.clientIp = StringStore.get(StringStore.Key.LOCATION_IP_ADDRESS);
		this.analyticsClientData = clientData;
	}

	public void write(JSONStringer serializer) throws JSONException
	{
		JsonUtil.optKeyValue(serializer, "analyticsEnvironment", this.analyticsEnvironment);
		JsonUtil.optKeyValue(serializer, "receiptEnvironment", this.receiptEnvironment);
		JsonUtil.optKeyValue(serializer, "analyticsGameId", this.analyticsGameId);
		JsonUtil.optKeyValue(serializer, "localCurrencyCode", this.localCurrencyCode);
		JsonUtil.optKeyValue(serializer, "localCurrencyAmount", this.localCurrencyAmount);
		JsonUtil.optKeyValue(serializer, "clientIp", this.clientIp);
		JsonUtil.optKeyValue(serializer, "analyticsClientData", this.analyticsClientData);
	}

	/**
	 * A missing appId or env only logs a warning; the object is still built with those values as
	 * given.
	 */
	public static AnalyticsData build(YLogger logger, InAppPurchaseProduct product, String appId, String env)
	{
		if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(env))
		{
			logger.w("GVS.REQUEST.BODY.ERROR", "m", "missing analytics information.");
		}

		String currencyCode = null;
		// Without a product, currency stays null, amount is 0.0 and the client data is an empty
		// map.
		Double amount = new Double(0);
		Map<String, Object> clientData = new HashMap<String, Object>();

		if (product != null)
		{
			currencyCode = product.currencyCode;
			amount = product.price;

			// An introductory offer replaces the reported amount and records both prices. For
			// example, price 9.99, intro 0.99 and 1 cycle give localCurrencyAmount 0.99 and
			// clientData {catalog_amt: 9.99, sale_amt: 0.99}.
			if (product.subscription != null &&
				product.subscription.introductoryPriceCycles > 0)
			{
				amount = product.subscription.introductoryPrice;
				clientData.put("catalog_amt", product.price);
				clientData.put("sale_amt", amount);
			}
		}

		return new AnalyticsData(env, appId, currencyCode, amount, clientData);
	}
}
