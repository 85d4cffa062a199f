/*
 * Loads store product details through the SkuDetails billing calls and keeps them for later
 * purchase flows. queryProductCatalog starts one asynchronous query for one-time products and one
 * for subscriptions, then waits on the shared Signal until both callbacks have released it before
 * returning the products gathered. Each callback turns every SkuDetails into an
 * InAppPurchaseProduct, puts it in the caller's product map and keeps the raw SkuDetails by id.
 * createBillingFlowParams reads those kept SkuDetails, so the catalog must be queried before any
 * product is bought.
 */
package csdk.gluiap.googlev3;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import csdk.gluiap.IInAppPurchaseImpl;
import csdk.gluiap.InAppPurchaseProduct;
import csdk.gluiap.util.Common;
import csdk.gluiap.util.Signal;
import csdk.gluiap.util.log.YLogger;
import csdk.gluiap.util.log.YLoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Billing API controller built on the SkuDetails based billing calls.
 */

public class LegacySkuBillingApiController implements BillingApiController {

	private final YLogger mLog = YLoggerFactory.getLogger(this.getClass());

	private final Signal mSignal;
	/**
	 * Map handed in by the caller and updated in place, so the caller sees every product a catalog
	 * query finds.
	 */
	private final Map<String,InAppPurchaseProduct> mAvailableProducts;
	/**
	 * Raw SkuDetails by product id; createBillingFlowParams draws only from this map.
	 */
	private final Map<String,SkuDetails> mAvailableSkus;

	public LegacySkuBillingApiController(Signal signal, Map<String, InAppPurchaseProduct> availableProductMap) {
		mSignal = signal;
		mAvailableProducts = availableProductMap;
		mAvailableSkus = new ConcurrentHashMap<>();
	}

	@Override
	public List<InAppPurchaseProduct> queryProductCatalog(final BillingClient client, List<String> productIds) throws Exception {
		final List<InAppPurchaseProduct> result = new ArrayList<>();
		// INAPP and SUBS are each queried with the same id list, so an id is found under whichever
		// type it belongs to.
		final String[] products = new String[]{BillingClient.SkuType.INAPP, BillingClient.SkuType.SUBS};

		// one release per queried product type
		mSignal.create(products.length);

		for (String product : products) {
			SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder().setSkusList(productIds).setType(product);
			client.querySkuDetailsAsync(builder.build(), new SkuDetailsResponseListener() {
				@Override
				public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
					Exception err = null;
					int responseCode = billingResult.getResponseCode();
					if (responseCode == BillingClient.BillingResponseCode.OK) {
						for (SkuDetails skuDetails : skuDetailsList) {
							mLog.d("QUERY.PRODUCT.CATALOG", "skuDetails", skuDetails);

							String sku = skuDetails.getSku();
							mAvailableSkus.put(sku, skuDetails);


							InAppPurchaseProduct.Subscription subscription = null;

							if (BillingClient.SkuType.SUBS.equals(skuDetails.getType())) {

								// A zero micros amount means there is no introductory price and
								// becomes null; otherwise micros are scaled down, e.g. 990000
								// gives about 0.99.
								final Double introductoryPrice = skuDetails.getIntroductoryPriceAmountMicros() != 0
										? skuDetails.getIntroductoryPriceAmountMicros() * 0.000001
										: null;

								subscription = new InAppPurchaseProduct.Subscription(skuDetails.getSubscriptionPeriod(),
										skuDetails.getFreeTrialPeriod(),
										introductoryPrice,
										skuDetails.getIntroductoryPrice(),
										skuDetails.getIntroductoryPricePeriod(),
										skuDetails.getIntroductoryPriceCycles());
							}

							InAppPurchaseProduct inAppPurchaseProduct = new InAppPurchaseProduct(sku,
									skuDetails.getTitle(),
									skuDetails.getDescription(),
									skuDetails.getType(),
									getProductPrice(skuDetails),
									skuDetails.getPrice(),
									skuDetails.getPriceCurrencyCode(),
									subscription);
							mLog.d("QUERY.PRODUCT.CATALOG", "product", inAppPurchaseProduct);

							// updates mAvailableProducts
							mAvailableProducts.put(sku, inAppPurchaseProduct);

							result.add(inAppPurchaseProduct);
						}
					}

					// BILLING_UNAVAILABLE releases with no error, so that product type adds
					// nothing instead of failing the query.
					if (responseCode != BillingClient.BillingResponseCode.OK && responseCode != BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
						err = Common.createError("StoreError", BillingUtils.getBillingResult(billingResult));
					}
					// Every callback releases exactly once, whatever its response code, matching
					// the count passed to create.
					mSignal.release(err);
				}
			});
		}

		// Blocks until both callbacks have called release; without this wait the list could be
		// returned before any results arrive.
		mSignal.await();
		return result;
	}

	@Override
	public BillingFlowParams.Builder createBillingFlowParams(InAppPurchaseProduct product) {
		// Yields null for an id that no catalog query has returned.
		SkuDetails skuDetails = mAvailableSkus.get(product.productId);
		BillingFlowParams.Builder builder = BillingFlowParams.newBuilder().setSkuDetails(skuDetails);
		return builder;
	}

	@Override
	public BillingFlowParams.SubscriptionUpdateParams.Builder createSubscriptionUpdateParams(IInAppPurchaseImpl.PurchasedItem oldPurchase) {
		// The old purchase's transactionId serves as the token of the subscription being replaced.
		BillingFlowParams.SubscriptionUpdateParams.Builder builder = BillingFlowParams.SubscriptionUpdateParams.newBuilder().setOldPurchaseToken(oldPurchase.transactionId);
		return builder;
	}

	@Override
	public List<String> getProductIds(Purchase purchase) {
		return purchase.getSkus();
	}

	/**
	 * Any Throwable from reading the original price is logged with the id and display price and
	 * turns into null, so one product's price cannot stop the catalog from being built.
	 */
	private Double getProductPrice(SkuDetails skuDetails) {
		try {
			return skuDetails.getOriginalPriceAmountMicros() * 0.000001;
		} catch (Throwable t) {
			mLog.d("GET.PRODUCT.PRICE", skuDetails.getSku() + ": " + skuDetails.getPrice(), t.getMessage());
			return null;
		}
	}
}
