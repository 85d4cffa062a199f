/*
 * Parses the GVS response to a purchase consume into a product id, a consumed date, an optional
 * currency block and the inherited error fields. build does not throw on malformed JSON; the
 * JSONException is kept in jsonError and reported later by getError. getError treats a
 * "RECEIPT_ALREADY_CONSUMED" server code as success, so consuming the same receipt again does not
 * count as a failure.
 */
package csdk.gluiap.gvs.response;

import csdk.gluiap.util.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class GVSConsumeResponse extends GVSResponse {

    public String productId;
    public String consumedDate;
    public CurrencyResponse currency;

    @Override
    public Throwable getError() {
        Throwable ret = super.getError();
        // Only server error codes are forgiven, never a parse failure. For example, code
        // "RECEIPT_ALREADY_CONSUMED" gives null, while any other non-empty code keeps the error
        // built by the base class.
        if (ret != null && jsonError == null && errorCode != null) {
            if (errorCode.equals("RECEIPT_ALREADY_CONSUMED")) {
                ret = null;
            }
        }
        return ret;
    }

    @Override
    public void write(JSONStringer oToJson) throws JSONException {
        super.write(oToJson);
        JsonUtil.optKeyValue(oToJson, "productId", productId);
        JsonUtil.optKeyValue(oToJson, "consumedDate", consumedDate);
        JsonUtil.optKeyValue(oToJson, "currency", currency);
    }

    public static GVSConsumeResponse build(String jsonString) {
        GVSConsumeResponse ret = new GVSConsumeResponse();
        try {
            JSONObject json = new JSONObject(jsonString);
            ret.productId = JsonUtil.optString(json, "productId", null);
            ret.consumedDate = JsonUtil.optString(json, "consumedDate", null);
            // The currency block is read as a string and then parsed again. If that string is not
            // a JSON object, the JSONException skips the rest of the try block, so errorCode and
            // errorDescription stay null and jsonError is set.
            String currencyBlockString = JsonUtil.optString(json, "currency", null);
            if (currencyBlockString != null) {
                JSONObject currencyBlock = new JSONObject(currencyBlockString);
                String OriginalCurrencyCode = JsonUtil.optString(currencyBlock, "originalCurrencyCode", null);
                // Missing numbers become 0, not null, so an absent amount or rate looks the same
                // as a real zero.
                Double OriginalCurrencyAmount = currencyBlock.optDouble("originalCurrencyAmount", 0);
                String ConvertedToCurrencyCode = JsonUtil.optString(currencyBlock, "convertedToCurrencyCode", null);
                Double ConvertedToCurrencyAmount = currencyBlock.optDouble("convertedToCurrencyAmount", 0);
                Double ExchangeRate = currencyBlock.optDouble("exchangeRate", 0);
                Long   ExchangeRateTimestamp = currencyBlock.optLong("exchangeRateTimestamp", 0);
                ret.currency = new CurrencyResponse(OriginalCurrencyCode,
                        OriginalCurrencyAmount,
                        ConvertedToCurrencyCode,
                        ConvertedToCurrencyAmount,
                        ExchangeRate,
                        ExchangeRateTimestamp);
            }
            // The error fields are read last, so a parse failure earlier in the try block leaves
            // them unset.
            ret.errorCode = JsonUtil.optString(json, "errorCode", null);
            ret.errorDescription = JsonUtil.optString(json, "errorDescription", null);
        } catch (JSONException e) {
            ret.jsonError = e;
        }

        return ret;
    }
}
