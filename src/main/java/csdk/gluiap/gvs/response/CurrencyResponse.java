/*
 * Immutable holder for the currency block of a consume response. It stores the original and
 * converted code and amount, the exchange rate and the rate's timestamp, and writes them back out
 * under JSON keys of the same names. The fields are boxed types, but GVSConsumeResponse.build
 * always passes values, with 0 for any missing number.
 */
package csdk.gluiap.gvs.response;

import csdk.gluiap.util.ISerializableJsonObject;
import csdk.gluiap.util.JsonUtil;

import org.json.JSONException;
import org.json.JSONStringer;

public class CurrencyResponse implements ISerializableJsonObject {

    public final String originalCurrencyCode;
    public final Double originalCurrencyAmount;
    public final String convertedToCurrencyCode;
    public final Double convertedToCurrencyAmount;
    public final Double exchangeRate;
    public final Long exchangeRateTimestamp;

    /**
     * Argument order is code, amount, converted code, converted amount, rate, timestamp. Several
     * neighbouring arguments share a type: the rate sits right after the converted amount and both
     * are Doubles, so swapping them still compiles.
     */
    public CurrencyResponse(String OriginalCurrencyCode,
                            Double OriginalCurrencyAmount,
                            String ConvertedToCurrencyCode,
                            Double ConvertedToCurrencyAmount,
                            Double ExchangeRate,
                            Long   ExchangeRateTimestamp) {
        originalCurrencyCode = OriginalCurrencyCode;
        originalCurrencyAmount = OriginalCurrencyAmount;
        convertedToCurrencyCode = ConvertedToCurrencyCode;
        convertedToCurrencyAmount = ConvertedToCurrencyAmount;
        exchangeRate = ExchangeRate;
        exchangeRateTimestamp = ExchangeRateTimestamp;
    }

    /**
     * Keys are written in field order, under the same camel-case names that
     * GVSConsumeResponse.build reads.
     */
    @Override
    public void write(JSONStringer oToJson) throws JSONException {
        JsonUtil.optKeyValue(oToJson, "originalCurrencyCode", originalCurrencyCode);
        JsonUtil.optKeyValue(oToJson, "originalCurrencyAmount", originalCurrencyAmount);
        JsonUtil.optKeyValue(oToJson, "convertedToCurrencyCode", convertedToCurrencyCode);
        JsonUtil.optKeyValue(oToJson, "convertedToCurrencyAmount", convertedToCurrencyAmount);
        JsonUtil.optKeyValue(oToJson, "exchangeRate", exchangeRate);
        JsonUtil.optKeyValue(oToJson, "exchangeRateTimestamp", exchangeRateTimestamp);
    }
}
