/*
 * Holds the result of a receipt validation: it parses it from JSON, writes it back, and reports an
 * invalid receipt as an error. build stores any JSONException in jsonError instead of throwing, so
 * fields read before the failure keep their values. getError first asks the base class and only
 * then adds its own receipt check.
 */
package csdk.gluiap.gvs.response;

import csdk.gluiap.util.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class GVSValidateResponse extends GVSResponse {
    public boolean receiptValid;
    public boolean isConsumed;
    public String productId;
    public String sku;
    public String storeStatus;
    public String validationUrl;
    public CurrencyResponse currency;

    @Override
    public Throwable getError() {
        Throwable err = super.getError();
        // A base-class error takes precedence. Only when there is none does receiptValid == false
        // produce a new Throwable. Because receiptValid defaults to false, a response lacking that
        // key also counts as a failed validation.
        if(err == null && !this.receiptValid) {
            err = new Throwable("ResponseError: Receipt validated failed");
        }
        return err;
    }

    @Override
    public void write(JSONStringer writer) throws JSONException {
        super.write(writer);
        JsonUtil.optKeyValue(writer, "receiptValid", this.receiptValid);
        JsonUtil.optKeyValue(writer, "isConsumed", this.isConsumed);
        JsonUtil.optKeyValue(writer, "productId", this.productId);
        JsonUtil.optKeyValue(writer, "sku", this.sku);
        JsonUtil.optKeyValue(writer, "storeStatus", this.storeStatus);
        JsonUtil.optKeyValue(writer, "validationUrl", this.validationUrl);
        JsonUtil.optKeyValue(writer, "currency", this.currency);
    }

    public static GVSValidateResponse build(String data) {

        GVSValidateResponse resp = new GVSValidateResponse();
        try {
            JSONObject jobj = new JSONObject(data);

            // Missing boolean keys default to false.
            resp.receiptValid = jobj.optBoolean("receiptValid", false);
            resp.isConsumed = jobj.optBoolean("isConsumed", false);
            resp.productId = JsonUtil.optString(jobj, "productId", null);
            resp.sku = JsonUtil.optString(jobj, "sku", null);
            resp.storeStatus = JsonUtil.optString(jobj, "storeStatus", null);
            resp.validationUrl = JsonUtil.optString(jobj, "validationUrl", null);

            // The currency value is fetched as a string and then parsed by a second JSONObject. If
            // that text is not valid JSON, the JSONException skips the rest of the try block:
            // currency, errorCode and errorDescription stay null, while the fields read above are
            // kept.
            String currencyStr = JsonUtil.optString(jobj, "currency", null);
            if(currencyStr != null) {
                JSONObject currencyObj = new JSONObject(currencyStr);
                String originalCurrencyCode = JsonUtil.optString(currencyObj, "originalCurrencyCode", null);
                // Missing or non-numeric amounts and rates become 0, boxed as Double, and a
                // missing timestamp becomes 0.
                Double originalCurrencyAmount = currencyObj.optDouble("originalCurrencyAmount", 0);
                String convertedToCurrencyCode = JsonUtil.optString(currencyObj, "convertedToCurrencyCode", null);
                Double convertedToCurrencyAmount = currencyObj.optDouble("convertedToCurrencyAmount", 0);
                Double exchangeRate = currencyObj.optDouble("exchangeRate", 0);
                long exchangeRateTimestamp = currencyObj.optLong("exchangeRateTimestamp", 0);
                // A CurrencyResponse is built whenever the currency string exists, even if every
                // field in it fell back to its default.
                resp.currency = new CurrencyResponse(
                        originalCurrencyCode, originalCurrencyAmount,
                        convertedToCurrencyCode, convertedToCurrencyAmount,
                        exchangeRate, exchangeRateTimestamp);
            }

            // Read last, so these are left unset when the currency parse has already failed.
            resp.errorCode = JsonUtil.optString(jobj, "errorCode", null);
            resp.errorDescription = JsonUtil.optString(jobj, "errorDescription", null);
        }
        catch (JSONException je) {
            resp.jsonError = je;
        }
        return resp;
    }

    /**
     * Returns null for any other response type and for a null argument.
     */
    public static GVSValidateResponse cast(GVSResponse genericResp) {
        if(genericResp instanceof GVSValidateResponse)
            return (GVSValidateResponse) genericResp;
        return null;
    }
}
