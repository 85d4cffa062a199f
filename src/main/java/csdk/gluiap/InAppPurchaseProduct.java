/*
 * Immutable description of one store product, plus an optional nested subscription block, that
 * writes itself into a JSON object through JsonUtil.optKeyValue. Instances are built once by a
 * store implementation and then only read, for example by isSubscription or when serialized. The
 * type field is read by isSubscription but is not one of the keys that write emits.
 */
package csdk.gluiap;

import android.text.TextUtils;

import csdk.gluiap.util.ISerializableJsonObject;
import csdk.gluiap.util.JsonUtil;

import org.json.JSONException;
import org.json.JSONStringer;

public class InAppPurchaseProduct implements ISerializableJsonObject {

  public final String productId;
  public final String title;
  public final String description;
  public final String type;
  /**
   * Boxed so that it can be null, as when AmazonIAPImpl.getProductPrice cannot parse the store's
   * price text; priceString then still holds the raw text.
   */
  public final Double price;
  public final String priceString;
  public final String currencyCode;
  /**
   * Null for products with no subscription terms; the Amazon implementation always passes null
   * here.
   */
  public final Subscription subscription;

  public InAppPurchaseProduct(String productId, String title, String description, String type, Double price, String priceString, String currencyCode, Subscription subscription) {
    this.productId = productId;
    this.title = title;
    this.description = description;
    this.type = type;
    this.price = price;
    this.priceString = priceString;
    this.currencyCode = currencyCode;
    this.subscription = subscription;
  }

  @Override
  public void write(JSONStringer js) throws JSONException {
    JsonUtil.optKeyValue(js, "productId", productId);
    JsonUtil.optKeyValue(js, "title", title);
    JsonUtil.optKeyValue(js, "description", description);
    JsonUtil.optKeyValue(js, "price", price);
    JsonUtil.optKeyValue(js, "priceString", priceString);
    JsonUtil.optKeyValue(js, "currencyCode", currencyCode);
    JsonUtil.optKeyValue(js, "subscription", subscription);
  }

  public boolean isSubscription() {
    // The isEmpty check keeps equals from being called on a null type, so null gives false,
    // "inapp" gives false and only the exact string "subs" gives true.
    return (!TextUtils.isEmpty(type) && type.equals("subs"));
  }

  /**
   * Subscription terms for a product, serialized the same way as the outer class when it is passed
   * to JsonUtil.optKeyValue under the "subscription" key.
   */
  public static class Subscription implements ISerializableJsonObject {

    public final String subscriptionPeriod;

    public final String freeTrialPeriod;

    /**
     * Boxed so that it can be absent, while introductoryPriceCycles below is a primitive int and
     * so always has a value to write.
     */
    public final Double introductoryPrice;

    public final String introductoryPriceString;

    public final String introductoryPricePeriod;

    public final int introductoryPriceCycles;

    public Subscription(String subscriptionPeriod, String freeTrialPeriod, Double introductoryPrice, String introductoryPriceString, String introductoryPricePeriod, int introductoryPriceCycles) {
      this.subscriptionPeriod = subscriptionPeriod;
      this.freeTrialPeriod = freeTrialPeriod;
      this.introductoryPrice = introductoryPrice;
      this.introductoryPriceString = introductoryPriceString;
      this.introductoryPricePeriod = introductoryPricePeriod;
      this.introductoryPriceCycles = introductoryPriceCycles;
    }

    @Override
    public void write(JSONStringer js) throws JSONException {
      JsonUtil.optKeyValue(js, "subscriptionPeriod", subscriptionPeriod);
      JsonUtil.optKeyValue(js, "freeTrialPeriod", freeTrialPeriod);
      JsonUtil.optKeyValue(js, "introductoryPrice", introductoryPrice);
      JsonUtil.optKeyValue(js, "introductoryPriceString", introductoryPriceString);
      JsonUtil.optKeyValue(js, "introductoryPricePeriod", introductoryPricePeriod);
      JsonUtil.optKeyValue(js, "introductoryPriceCycles", introductoryPriceCycles);
    }
  }
}
