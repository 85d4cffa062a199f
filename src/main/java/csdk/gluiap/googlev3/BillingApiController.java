package csdk.gluiap.googlev3;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;

import csdk.gluiap.IInAppPurchaseImpl;
import csdk.gluiap.InAppPurchaseProduct;

import java.util.List;

/**
 * Control access to the Google Play Billing APIs by providing methods to query product lists,
 * create purchase requests, and other behaviors.
 */
public interface BillingApiController {

    /**
     * Create a {@link BillingFlowParams} instance.
     *
     * @param product {@link InAppPurchaseProduct}
     * @return the {@link BillingFlowParams.Builder} instance
     */
    BillingFlowParams.Builder createBillingFlowParams(InAppPurchaseProduct product);

    /**
     * Create a {@link BillingFlowParams.SubscriptionUpdateParams} Builder.
     *
     * @param purchasedItem {@link IInAppPurchaseImpl.PurchasedItem}
     * @return the {@link BillingFlowParams.SubscriptionUpdateParams.Builder} instance
     */
    BillingFlowParams.SubscriptionUpdateParams.Builder createSubscriptionUpdateParams(
            IInAppPurchaseImpl.PurchasedItem purchasedItem);

    /**
     * Call Google Play Billing methods to retrieve product IDs from a purchase object.
     *
     * @param purchase {@link Purchase}
     * @return a list of product IDs
     */
    List<String> getProductIds(Purchase purchase);

    /**
     * Call Google Play Billing methods to retrieve product information from the catalog.
     *
     * @param billingClient {@link BillingClient}
     * @param productIds the product IDs for which info is required
     * @return a list of product information
     * @throws Exception an exception during the process
     */
    List<InAppPurchaseProduct> queryProductCatalog(BillingClient billingClient,
            List<String> productIds) throws Exception;
}
