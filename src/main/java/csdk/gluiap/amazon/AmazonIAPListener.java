/*
 * Keeps one process-wide PurchasingListener that registers once with the Amazon PurchasingService
 * and relays each of the four purchasing callbacks to whichever delegate is set when the callback
 * arrives. Callers get it through Instance(), then call init with an Activity and
 * registerDelegate; registerDelegate calls init itself if registration has not yet happened.
 * Registration is skipped while AmazonUtil reports the Amazon store unavailable. init,
 * registerDelegate and unregisterDelegate are synchronized on the instance, while the callbacks
 * are not and log an error when no delegate is set.
 */
package csdk.gluiap.amazon;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.UserDataResponse;

import csdk.gluiap.util.log.YLogger;
import csdk.gluiap.util.log.YLoggerFactory;

/**
 * Application-wide singleton that registers itself as the Amazon IAP listener
 * and forwards every callback to the currently registered delegate.
 */
public class AmazonIAPListener implements PurchasingListener {

    // ---------------------------------------------------------------------
    // Singleton implementation w/ lazy initialization and synchronization
    // ---------------------------------------------------------------------

    private final YLogger mLog = YLoggerFactory.getLogger(AmazonIAPListener.class);

    /**
     * Created on the first call to Instance() and never reassigned afterwards.
     */
    private static AmazonIAPListener sInstance;

    private AmazonIAPListener() {
        // disable constructor
    }

    /**
     * Synchronized on the class, so two threads calling at once cannot each create their own
     * instance.
     */
    synchronized public static AmazonIAPListener Instance() {
        if (null == sInstance) {
            sInstance = new AmazonIAPListener();
        }
        return sInstance;
    }

    // ---------------------------------------------------------------------
    // instance delegate that receives the forwarded callbacks
    // ---------------------------------------------------------------------

    private PurchasingListener mDelegate = null;

    // Whether this listener has registered with Amazon IAP
    private boolean didRegisterToAmazon = false;

    /**
     * Registers with PurchasingService at most once, using the application context rather than the
     * activity. When AmazonUtil reports the store unavailable, the flag stays false and later
     * calls check again. AmazonUtil caches a negative answer, so those repeat checks return false
     * at once.
     */
    synchronized public void init(Activity activity) {
        if (!didRegisterToAmazon && AmazonUtil.amazonStoreAvailable(activity.getApplicationContext(), mLog)) {
            Context context = activity.getApplicationContext();
            // Used only in the log entry below, to record whether registration ran on the main
            // thread.
            boolean isUI = Looper.myLooper() == Looper.getMainLooper();
            mLog.w("REGISTER.AMAZON.LISTENER",
                    "isUI", isUI,
                    "activity", activity.toString(),
                    "context", context.toString()
            );
            PurchasingService.registerListener(activity.getApplicationContext(), this);
            // Set only after registerListener returns; this flag is what blocks a second
            // registration.
            didRegisterToAmazon = true;
        }
    }

    /**
     * Calls init if registration has not happened yet, then replaces any existing delegate,
     * logging a warning rather than refusing. The delegate is stored even when init still cannot
     * register.
     */
    synchronized public void registerDelegate(PurchasingListener delegate, Activity activity) {
        if (null != mDelegate) {
            mLog.w("REGISTER.DELEGATE", "m",
                    "Already registered delegate");
        }
        if (!didRegisterToAmazon) {
            mLog.w("REGISTER.DELEGATE", "m",
                    "Not registered to Amazon Appstore, trying to force register now");
            init(activity);
        }
        mDelegate = delegate;
    }

    /**
     * Clears the delegate unconditionally; the warning about an empty slot is only informational.
     * Callbacks that arrive afterwards are logged as errors and dropped.
     */
    synchronized public void unregisterDelegate() {
        if (null == mDelegate) {
            mLog.w("UNREGISTER.DELEGATE", "m",
                    "No delegate to unregister");
        }
        mDelegate = null;
    }

    @Override
    public void onUserDataResponse(UserDataResponse userDataResponse) {
        // Read once into a local so the null check and the call use the same reference, even if
        // unregisterDelegate runs on another thread in between. The other three callbacks follow
        // the same pattern.
        PurchasingListener delegate = mDelegate;
        if (null != delegate) {
            delegate.onUserDataResponse(userDataResponse);
        } else {
            mLog.e("USER.DATA.RESPONSE", "m",
                    "No registered delegate");
        }
    }

    @Override
    public void onProductDataResponse(final ProductDataResponse response) {
        PurchasingListener delegate = mDelegate;
        if (null != delegate) {
            delegate.onProductDataResponse(response);
        } else {
            mLog.e("PRODUCT.DATA.RESPONSE", "m",
                    "No registered delegate");
        }
    }

    @Override
    public void onPurchaseResponse(final PurchaseResponse purchaseResponse) {
        PurchasingListener delegate = mDelegate;
        if (null != delegate) {
            delegate.onPurchaseResponse(purchaseResponse);
        } else {
            mLog.e("PURCHASE.RESPONSE", "m",
                    "No registered delegate");
        }
    }

    @Override
    public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse purchaseUpdatesResponse) {
        PurchasingListener delegate = mDelegate;
        if (null != delegate) {
            delegate.onPurchaseUpdatesResponse(purchaseUpdatesResponse);
        } else {
            mLog.e("PURCHASE.UPDATES.RESPONSE", "m",
                    "No registered delegate");
        }
    }
}
