// Stand-in for Play Billing's SkuDetails: a catalogue entry of the billing stand-in.
package com.android.billingclient.api;

import org.json.JSONObject;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

public class SkuDetails {
    private final JSONObject mJson;

    SkuDetails(JSONObject json) {
        mJson = json;
    }

    JSONObject json() {
        return mJson;
    }

    /** Formats micros in the product's currency, e.g. 990000 USD as "$0.99". */
    static String formatPrice(long micros, String currencyCode) {
        // Always US formatting, so 990000 micros in EUR reads "€0.99"; Play supplies the price
        // string already formatted for the buyer's locale.
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
        format.setCurrency(Currency.getInstance(currencyCode));
        return format.format(micros / 1000000.0);
    }

    public String getSku() {
        return mJson.optString("productId");
    }

    public String getType() {
        return mJson.optString("type");
    }

    public String getTitle() {
        return mJson.optString("title");
    }

    public String getDescription() {
        return mJson.optString("description");
    }

    public String getPrice() {
        return formatPrice(getPriceAmountMicros(), getPriceCurrencyCode());
    }

    public long getPriceAmountMicros() {
        return mJson.optLong("price_amount_micros");
    }

    public String getPriceCurrencyCode() {
        return mJson.optString("price_currency_code", "USD");
    }

    public long getOriginalPriceAmountMicros() {
        // Same as the current price here; Play reports the price before any discount.
        return getPriceAmountMicros();
    }

    public String getSubscriptionPeriod() {
        return mJson.optString("subscriptionPeriod");
    }

    public String getFreeTrialPeriod() {
        return mJson.optString("freeTrialPeriod");
    }

    public String getIntroductoryPrice() {
        return mJson.has("introductoryPriceAmountMicros")
                ? formatPrice(getIntroductoryPriceAmountMicros(), getPriceCurrencyCode()) : "";
    }

    public long getIntroductoryPriceAmountMicros() {
        return mJson.optLong("introductoryPriceAmountMicros");
    }

    public String getIntroductoryPricePeriod() {
        return mJson.optString("introductoryPricePeriod");
    }

    public int getIntroductoryPriceCycles() {
        return mJson.optInt("introductoryPriceCycles");
    }

    @Override
    public String toString() {
        return "SkuDetails: " + mJson;
    }
}
