/*
 * Builds the JSON body for validating an Amazon purchase by joining the receipt fields, analytics
 * data and identifiers into one object.
 */
package csdk.gluiap.gvs.request;

import csdk.gluiap.InAppPurchaseProduct;
import csdk.gluiap.util.JsonUtil;
import csdk.gluiap.util.log.YLogger;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class AmazonGVSRequestBody
{
	/**
	 * The logger only receives warnings about missing values. appId and env feed AnalyticsData,
	 * the player, device, rev and session IDs feed GVSIdentifier, and the result is returned as a
	 * JSON string.
	 */
	public static String buildValidateBody(
		JSONObject receipt, YLogger logger,
		String amazonUserId, InAppPurchaseProduct product,
		String playerId, String appId, String env, String deviceId,
		String revId, String sessionId)
	{
		AnalyticsData analyticsData = AnalyticsData.build(logger, product, appId, env);

		GVSIdentifier identifier = GVSIdentifier.build(logger, playerId, deviceId, revId, sessionId);

		return JsonUtil.toJson(
			new IAPValidateBody(receipt, amazonUserId, analyticsData, identifier));
	}

	/**
	 * Extending the receipt keeps the body flat: the receipt keys come first, followed by the
	 * nested "analyticsData" and "identifier" objects.
	 */
	private static class IAPValidateBody extends AmazonGVSReceipt
	{
		public final AnalyticsData analyticsData;
		public final GVSIdentifier identifier;

		public IAPValidateBody(
			JSONObject receipt, String amazonUserId,
			AnalyticsData analyticsData, GVSIdentifier identifier)
		{
			super(receipt, amazonUserId);

			this.analyticsData = analyticsData;
			this.identifier = identifier;
		}

		public void write(JSONStringer serializer) throws JSONException
		{
			super.write(serializer);

			JsonUtil.optKeyValue(serializer, "analyticsData", this.analyticsData);
			JsonUtil.optKeyValue(serializer, "identifier", this.identifier);
		}
	}
}
