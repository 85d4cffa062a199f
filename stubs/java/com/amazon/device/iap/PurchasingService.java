// Stand-in for the Amazon Appstore SDK's PurchasingService: a local store with a catalogue that takes no payment.
package com.amazon.device.iap;

import android.content.Context;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Answers come on the store's own thread. The catalogue is filled by putProduct (from a setting or
 * the example). A purchase ends FAILED: the store takes no payment; only code among the tests sets
 * {@link #paid}. Receipts stay until fulfilled (consumables) and always (entitlements).
 */
public class PurchasingService {

    /** How long the purchase screen stays up before its answer comes. */
    static final long FLOW_MILLIS = 200;

    static final Map<String, Product> catalogue = new ConcurrentHashMap<>();
    static final Map<String, Receipt> receipts = new ConcurrentHashMap<>();
    static volatile boolean paid = false;

    private static volatile PurchasingListener sListener;
    /**
     * A random id made fresh each process, in marketplace US; the SDK answers with the signed-in
     * account.
     */
    private static final UserData sUser = new UserData(UUID.randomUUID().toString(), "US");
    private static final ExecutorService service = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "appstore-stand-in");
        t.setDaemon(true);
        return t;
    });

    public static void putProduct(String sku, ProductType type, String title, String description, String price) {
        catalogue.put(sku, new Product(sku, type, title, description, price));
    }

    public static void registerListener(Context context, PurchasingListener listener) {
        sListener = listener;
    }

    public static RequestId getUserData() {
        final RequestId id = new RequestId();
        service.execute(() -> sListener.onUserDataResponse(new UserDataResponse(id, UserDataResponse.RequestStatus.SUCCESSFUL, sUser)));
        return id;
    }

    public static RequestId getProductData(final Set<String> skus) {
        final RequestId id = new RequestId();
        service.execute(() -> {
            Map<String, Product> found = new HashMap<>();
            Set<String> unavailable = new HashSet<>();
            for (String sku : skus) {
                if (catalogue.containsKey(sku)) {
                    found.put(sku, catalogue.get(sku));
                } else {
                    unavailable.add(sku);
                }
            }
            sListener.onProductDataResponse(new ProductDataResponse(id, ProductDataResponse.RequestStatus.SUCCESSFUL, found, unavailable));
        });
        return id;
    }

    public static RequestId purchase(final String sku) {
        final RequestId id = new RequestId();
        service.execute(() -> {
            try {
                Thread.sleep(FLOW_MILLIS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            Product product = catalogue.get(sku);
            PurchaseResponse.RequestStatus status = PurchaseResponse.RequestStatus.FAILED;
            Receipt receipt = null;
            if (product == null) {
                status = PurchaseResponse.RequestStatus.INVALID_SKU;
            } else if (product.getProductType() != ProductType.CONSUMABLE && owned(sku)) {
                status = PurchaseResponse.RequestStatus.ALREADY_PURCHASED;
            } else if (paid) {
                receipt = new Receipt(UUID.randomUUID().toString(), sku, product.getProductType(), System.currentTimeMillis());
                receipts.put(receipt.getReceiptId(), receipt);
                status = PurchaseResponse.RequestStatus.SUCCESSFUL;
            }
            sListener.onPurchaseResponse(new PurchaseResponse(id, status, receipt));
        });
        return id;
    }

    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
        Receipt receipt = receipts.get(receiptId);
        if (receipt != null && result == FulfillmentResult.FULFILLED && receipt.getProductType() == ProductType.CONSUMABLE) {
            receipts.remove(receiptId);
        }
    }

    /**
     * The reset flag is ignored: every current receipt comes back each time, with hasMore false.
     * The SDK returns only changes since the last call when reset is false.
     */
    public static RequestId getPurchaseUpdates(boolean reset) {
        final RequestId id = new RequestId();
        service.execute(() -> {
            List<Receipt> list = new ArrayList<>(receipts.values());
            sListener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(id, PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, list, false));
        });
        return id;
    }

    private static boolean owned(String sku) {
        for (Receipt receipt : receipts.values()) {
            if (receipt.getSku().equals(sku)) {
                return true;
            }
        }
        return false;
    }
}
