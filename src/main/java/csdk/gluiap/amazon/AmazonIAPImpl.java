/*
 * Implements the plugin's purchase interface on top of the Amazon Appstore PurchasingService,
 * which answers every request through asynchronous PurchasingListener callbacks. Product queries
 * and restores are made blocking: a synchronized method arms mSignal, sends the request and
 * awaits, while the matching callback fills a shared field (mQueriedItems, or mRestoredItems
 * filtered by mRestoreTypes) and then releases the signal. init must run first because it creates
 * the maps and the signal, and connect must then complete, because purchase, consume and restore
 * check for mUser, which is set only by onUserDataResponse. Purchases stay asynchronous and are
 * matched to products through mPurchaseRequests.
 */
package csdk.gluiap.amazon;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Looper;

import com.amazon.device.drm.LicensingService;
import com.amazon.device.drm.model.AppstoreSDKModes;
import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import csdk.gluiap.IInAppPurchaseImpl;
import csdk.gluiap.InAppPurchaseProduct;
import csdk.gluiap.eventbus.GluIAPEventHandler;
import csdk.gluiap.kvstore.StringStore;
import csdk.gluiap.util.Common;
import csdk.gluiap.util.Signal;
import csdk.gluiap.util.log.YLogger;
import csdk.gluiap.util.log.YLoggerFactory;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Currency;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AmazonIAPImpl implements IInAppPurchaseImpl, PurchasingListener {

  private final YLogger mLog = YLoggerFactory.getLogger(getClass());

  /**
   * Product data is requested in batches of at most this many SKUs; for example, 250 ids are sent
   * as 0–100, 100–200 and 200–250.
   */
  private final static int MAX_SKU_PER_GET_PRODUCT_DATA = 100;

  /**
   * Maps a purchase request id to the product id it was issued for. It is written inside the
   * UI-thread runnable in requestPurchase and read in onPurchaseResponse.
   */
  private Map<String, String> mPurchaseRequests;

  /**
   * Converted products keyed by SKU, used as the cache for getProduct. Subscriptions are never
   * added to it.
   */
  private Map<String, InAppPurchaseProduct> mAvailableProducts;

  /**
   * Raw Amazon products keyed by SKU; isConsumable relies on this map, so it only knows products
   * that have already been queried.
   */
  private Map<String, Product> mAmazonProducts;

  private Listener mListener;

  /**
   * Non-null only while getPurchasedItems is waiting; onPurchaseUpdatesResponse appends to this
   * object, and it is the same object that getPurchasedItems returns.
   */
  private IInAppPurchaseImpl.PurchasedItems mRestoredItems;

  private Set<String> mRestoreTypes;

  private UserData mUser;

  private Signal mSignal;

  private Activity mActivity;

  /**
   * Products from the latest getProductData reply, left null when the reply failed;
   * queryStoreItemsImpl collects it after each batch and clears it.
   */
  private List<InAppPurchaseProduct> mQueriedItems;

  private GluIAPEventHandler mEventHandler;

  /**
   * Null until onUserDataResponse derives it from the locale, so products queried before that
   * carry a null currency code.
   */
  private String mCurrencyCode;

  public AmazonIAPImpl() {
  }

  @Override
  public void init(Activity activity, Listener listener) {
    mLog.i("INIT", "isUIThread", Looper.myLooper() == Looper.getMainLooper(), "activity", activity.toString(), "context", activity.getApplicationContext().toString());

    mActivity = activity;
    mListener = listener;
    // These fields are null until this point, so every other method depends on init having run
    // first.
    mAvailableProducts = new ConcurrentHashMap<>();
    mPurchaseRequests = new HashMap<>();
    mAmazonProducts = new HashMap<>();
    mSignal = new Signal();

    mLog.d("INIT.REGISTER_LISTENER");
    AmazonIAPListener.Instance().registerDelegate(this, mActivity);

    LicensingService.verifyLicense(mActivity.getApplicationContext(), new LicenseVerificationCallback());
  }

  @Override
  public void destroy() {
    AmazonIAPListener.Instance().unregisterDelegate();
    mSignal.destroy();
  }

  @Override
  public void setEventHandler(GluIAPEventHandler eventHandler) {
    mEventHandler = eventHandler;
  }

  @Override
  public void setUserID(String description) {

  }

  @Override
  public void connect() {
    mLog.d("CONNECT", "V", "2.10.7.0", "Sandbox", LicensingService.getAppstoreSDKMode().equals(AppstoreSDKModes.SANDBOX.toString()));
    // Cleared so that products queried while the new user data is pending do not reuse the
    // previous connection's currency.
    mCurrencyCode = null;
    // The reply arrives in onUserDataResponse, which sets mUser and only then calls onConnected.
    PurchasingService.getUserData();
  }

  @Override
  public void onGameSetListener() {

  }

  @Override
  public void queryProducts(List<String> productIds) {
    List<InAppPurchaseProduct> results = queryStoreItemsImpl(productIds);

    // On failure queryStoreItemsImpl has already sent onQueryProducts(null, error) and returns
    // null, so only the success case is reported here and each call produces one callback.
    if (results != null) {
      mListener.onQueryProducts(results, null);
    }
  }

  @Override
  public void requestPurchase(InAppPurchaseProduct productInfo, boolean forSubscriptionUpdate) {
    mLog.d("REQUEST.PURCHASE", "id", productInfo != null ? productInfo.productId : "null-product", "isUIThread", (Looper.myLooper() == Looper.getMainLooper()));

    // Before the user data arrives, the purchase fails at once with a synchronous callback instead
    // of reaching the store.
    if (mUser == null) {
      Exception error = Common.createError("UnknownError", "Service is not connected yet");
      mListener.onRequestPurchase(productInfo.productId, null, error);
      return;
    }

    Common.runOnUIThread(() -> {
      mLog.d("REQUEST.PURCHASE.EXEC", "id", productInfo != null ? productInfo.productId : "null-product", "isUIThread", (Looper.myLooper() == Looper.getMainLooper()));
      // The request id is recorded so that onPurchaseResponse can name the product even when the
      // response carries no receipt.
      String requestId = PurchasingService.purchase(productInfo.productId).toString();
      mPurchaseRequests.put(requestId, productInfo.productId);
    });
  }

  @Override
  public boolean hasBeenConsumed(String transactionId) {
    // No local record of consumption is kept, so every transaction is reported as unconsumed.
    return false;
  }

  @Override
  public void consumePurchase(String productId, String transactionId, Runnable callback) {
    // When not yet connected the method returns without running the callback, so the caller gets
    // no completion signal.
    if (mUser == null) {
      mLog.d("CONSUME.PURCHASE", "Exception", "Service is not connected yet");
      return;
    }

    mLog.d("CONSUME.PURCHASE", "TransactionId", transactionId);
    // Marks the receipt fulfilled with the store and runs the callback right away, without waiting
    // for any store confirmation.
    PurchasingService.notifyFulfillment(transactionId, FulfillmentResult.FULFILLED);
    callback.run();
  }

  @Override
  public void restorePurchases() {
    if (mUser == null) {
      Exception error = Common.createError("UnknownError", "Service is not connected yet");
      mListener.onRestorePurchases(null, error);
      return;
    }

    // Blocks until every page of purchase updates has arrived; an error from the store is carried
    // inside the returned items rather than in this call's error argument.
    PurchasedItems items = getPurchasedItems(new String[]{"inapp", "subs"});
    mListener.onRestorePurchases(items, null);
  }

  @Override
  public boolean verifyPurchase(String id, String data, String extra) {
    // Only checks that the receipt data is non-null and non-empty; id and extra are not used.
    return data != null && data.length() > 0;
  }

  @Override
  public InAppPurchaseProduct getProduct(String productId) {
    if (productId == null) {
      return null;
    }

    // Cache miss falls back to a blocking single-SKU query. If that query fails, it also sends
    // onQueryProducts(null, error) and null is returned here; an unavailable SKU or a subscription
    // also gives null.
    InAppPurchaseProduct result = mAvailableProducts.get(productId);
    if (result == null) {
      List<InAppPurchaseProduct> items = queryStoreItemsImpl(Collections.singletonList(productId));
      if (items != null && !items.isEmpty()) {
        result = items.get(0);
      }
    }

    return result;
  }

  private synchronized PurchasedItems getPurchasedItems(String[] types) {
    PurchasedItems expectedPurchase = null;
    try {
      expectedPurchase = new IInAppPurchaseImpl.PurchasedItems();
      expectedPurchase.items = new ArrayList<>();

      mRestoredItems = expectedPurchase;
      mRestoreTypes = new HashSet(Arrays.asList(types));

      // A count of one is released only by onPurchaseUpdatesResponse after the last page, so the
      // await spans every paged request.
      mSignal.create(1);
      PurchasingService.getPurchaseUpdates(true);
      mSignal.await();
    } catch (Throwable t) {
      mLog.e("GET.PURCHASED.ITEMS", "Exception", t.getMessage());
      // An exception keeps any store error that the callback already recorded, and only otherwise
      // records its own. The error reaches the caller because mRestoredItems is the same object as
      // expectedPurchase.
      if (mRestoredItems.error == null) {
        mRestoredItems.error = Common.createError("UnknownError", "" + t);
      }
    } finally {
      // Cleared in finally, so the callback's shared state exists only for the duration of one
      // restore.
      mRestoreTypes = null;
      mRestoredItems = null;
    }

    mLog.d("GET.PURCHASED.ITEMS", "Count", expectedPurchase.items.size());
    return expectedPurchase;
  }

  @Override
  public boolean isConsumable(String id) {
    Product item = mAmazonProducts.get(id);

    // False for SKUs that have not been queried yet and for ENTITLED products.
    return item != null && item.getProductType() == ProductType.CONSUMABLE;
  }

  private synchronized List<InAppPurchaseProduct> queryStoreItemsImpl(List<String> productIds) {
    List<InAppPurchaseProduct> expectedProducts = new ArrayList<>();

    Exception error = null;
    try {
      for (int i = 0; i < productIds.size(); i += MAX_SKU_PER_GET_PRODUCT_DATA) {

        // end is the smaller of i + 100 and the list size, so the last batch may be short.
        int end = i + MAX_SKU_PER_GET_PRODUCT_DATA > productIds.size() ? productIds.size() : i + MAX_SKU_PER_GET_PRODUCT_DATA;
        mSignal.create(1);
        PurchasingService.getProductData(new HashSet<>(productIds.subList(i, end)));
        mSignal.await();

        if (mQueriedItems != null) {
          expectedProducts.addAll(mQueriedItems);
        }

        // Stops at the first failing batch. Products gathered from earlier batches are then
        // dropped, because an error leads to a null return.
        error = mSignal.getError();
        if (error != null) {
          break;
        }
      }
    } catch (Throwable t) {
      // Exceptions, including any from waiting on the signal, are turned into an UnknownError.
      error = Common.createError("UnknownError", "" + t);
    } finally {
      mQueriedItems = null;
    }

    // The error is reported to the listener here, so callers must not report it again.
    if (error != null) {
      mListener.onQueryProducts(null, error);
      return null;
    }

    return expectedProducts;
  }

  @Override
  public void onProductDataResponse(ProductDataResponse response) {
    Exception error = null;
    // Reset first so that a failed reply leaves mQueriedItems null for the waiting query.
    mQueriedItems = null;

    final ProductDataResponse.RequestStatus status = response.getRequestStatus();
    if (status == ProductDataResponse.RequestStatus.SUCCESSFUL) {
      mLog.d("QUERY.PRODUCTS", "Status", status.toString());

      for (String sku : response.getUnavailableSkus()) {
        mLog.d("QUERY.PRODUCTS", "Unavailable Sku", sku);
      }

      mQueriedItems = new ArrayList<>();

      Map<String, Product> products = response.getProductData();
      for (String sku : products.keySet()) {
        Product product = products.get(sku);
        mLog.d("QUERY.PRODUCTS.ITEM", "Product", sku);

        // Skipped subscriptions are neither cached nor returned, so getProduct yields null and
        // isConsumable yields false for them.
        if (product.getProductType() == ProductType.SUBSCRIPTION) {
          mLog.d("QUERY.PRODUCTS", "Subscription is not supported", sku);
          continue;
        }

        mAmazonProducts.put(sku, product);
        // The numeric price is parsed from the store's price text, that same text becomes
        // priceString, and the currency code comes from the user's locale; no subscription block
        // is attached.
        InAppPurchaseProduct item = new InAppPurchaseProduct(product.getSku(), product.getTitle(), product.getDescription(), convertProductType(product.getProductType()), getProductPrice(product), product.getPrice(), getCurrencyCode(), null);
        mAvailableProducts.put(sku, item);
        mQueriedItems.add(item);

        if (mEventHandler != null) {
          mEventHandler.publishProductPrice(item.productId, item.priceString);
        }
      }
    } else {
      mLog.e("QUERY.PRODUCTS.ERROR", "Status", status.toString());
      error = Common.createError("StoreError", status.toString());
    }


    // Wakes the waiting queryStoreItemsImpl, which reads this error through getError and stops
    // batching when it is non-null.
    mSignal.release(error);
  }

  @Override
  public void onPurchaseResponse(PurchaseResponse response) {
    mLog.e("PURCHASE.RESPONSE.STATUS", "Status", response.getRequestStatus().toString());

    // takes the product id stored for this request and clears the entry
    String productId = (response.getRequestId() != null ? mPurchaseRequests.put(response.getRequestId().toString(), null) : null);

    final PurchaseResponse.RequestStatus status = response.getRequestStatus();
    Exception error = null;
    PurchasedItem item = null;

    if (status == PurchaseResponse.RequestStatus.SUCCESSFUL) {
      final Receipt receipt = response.getReceipt();

      // On success the receipt's SKU replaces the product id looked up from the request map.
      productId = receipt.getSku();
      // A canceled receipt is reported as a StoreError "CANCELED" with no item.
      if (receipt.isCanceled()) {
        error = Common.createError("StoreError", "CANCELED");
      } else {
        mLog.d("PURCHASE.RESPONSE.ITEM", "SKU", receipt.getSku(), "ReceiptId", receipt.getReceiptId(), "UserID", mUser.getUserId());

        item = new PurchasedItem();
        item.data = receipt.toString();
        item.jsonData = receipt.toJSON();
        item.productId = receipt.getSku();
        item.transactionId = receipt.getReceiptId();
        // mUser is non-null here because requestPurchase refuses to send a request before
        // connection.
        item.userId = mUser.getUserId();
      }
    } else {
      // Any non-successful status becomes a StoreError named after the status, and the product id
      // comes from the request map, which is null for an unknown request id.
      error = Common.createError("StoreError", status.toString());
    }

    mListener.onRequestPurchase(productId, item, error);
  }

  @Override
  public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
    final PurchaseUpdatesResponse.RequestStatus status = response.getRequestStatus();
    if (status == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
      for (Receipt receipt : response.getReceipts()) {
        // Canceled receipts, and receipts whose mapped type (ENTITLED or CONSUMABLE give "inapp")
        // is not among the requested types, are left out of the restore.
        if (receipt.isCanceled()) {
          mLog.d("RESTORE.PURCHASES", "Canceled", receipt.getSku());
          continue;
        }

        String type = convertProductType(receipt.getProductType());
        if (!mRestoreTypes.contains(type)) {
          continue;
        }

        PurchasedItem item = new IInAppPurchaseImpl.PurchasedItem();
        item.data = receipt.toString();
        item.jsonData = receipt.toJSON();
        item.productId = receipt.getSku();
        item.transactionId = receipt.getReceiptId();
        item.userId = mUser.getUserId();

        mRestoredItems.items.add(item);
      }

      // More pages are pending: the next page is requested and the method returns without
      // releasing the signal, so items keep accumulating in the same result until the last page.
      if (response.hasMore()) {
        PurchasingService.getPurchaseUpdates(false);
        return;
      }
    } else {
      // A failed page sets the error on the shared result, and items from earlier pages are kept.
      mRestoredItems.error = Common.createError("StoreError", status.toString());
    }

    // Released with no signal error, because restore errors travel on mRestoredItems instead.
    mSignal.release(null);
  }

  @Override
  public void onUserDataResponse(UserDataResponse response) {
    final UserDataResponse.RequestStatus status = response.getRequestStatus();
    mLog.d("USERDATA.RESPONSE", "Status", status.toString());

    switch (status) {
      case SUCCESSFUL:
        // mUser is set before onConnected so the listener can start purchases from inside that
        // callback.
        mUser = response.getUserData();
        mListener.onConnected();

        try {
          if (mUser != null) {
            mLog.d("USERDATA.RESPONSE", "MarketPlace", mUser.getMarketplace());
          }

          Locale locale = getLocale();

          StringStore.set(StringStore.Key.LOCALE, locale.toString());
          // Currency follows the locale's country; for example, language en with country US gives
          // USD.
          mCurrencyCode = Currency.getInstance(locale).getCurrencyCode();

          mLog.d("USERDATA.RESPONSE", "CurrencyCode", mCurrencyCode, "Locale", locale);
        } catch (Exception e) {
          mLog.d("USERDATA.RESPONSE", "Exception", e.getMessage());
        }
        break;

      // On these statuses mUser stays null and onConnected never fires, so purchase and restore
      // keep reporting that the service is not connected.
      case FAILED:
      case NOT_SUPPORTED:
      default:
        break;
    }
  }

  /**
   * Maps Amazon types to the strings used by restorePurchases and
   * InAppPurchaseProduct.isSubscription; any other type maps to null and is therefore never
   * matched by a restore filter.
   */
  private String convertProductType(ProductType type) {
    if (type == ProductType.CONSUMABLE || type == ProductType.ENTITLED) {
      return "inapp";
    } else if (type == ProductType.SUBSCRIPTION) {
      return "subs";
    } else {
      return null;
    }
  }

  private Double getProductPrice(Product product) {
    try {
      // Everything except digits, dots and commas is stripped before locale-aware parsing; for
      // example, "$1,299.99" becomes "1,299.99", which an en_US format reads as 1299.99.
      String priceText = product.getPrice().replaceAll("[^\\d.,]", "");
      Number number = NumberFormat.getInstance(getLocale()).parse(priceText);
      return number.doubleValue();
    } catch (Throwable t) {
      // A parse failure is only logged, and the product keeps a null numeric price.
      mLog.d("GET.PRODUCT.PRICE", product.getSku() + ": " + product.getPrice(), t.getMessage());
    }

    return null;
  }

  private String getCurrencyCode() {
    return mCurrencyCode;
  }

  private Locale getLocale() {
    Locale customLocale = Resources.getSystem().getConfiguration().getLocales().get(0);
    if (mUser != null) {
      // Takes the language from the first system locale and the country from the user's
      // marketplace; before connection the system locale is used as it is.
      return new Locale(customLocale.getLanguage(), mUser.getMarketplace());
    }

    return customLocale;
  }
}
