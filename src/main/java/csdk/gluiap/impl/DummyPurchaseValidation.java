/*
 * Answers each validation request at once, on the calling thread, by calling
 * listener.onResponse(null, null). The arguments and the ExecutorService are ignored, so no work
 * is ever scheduled. Listeners must accept null for both values, and a null listener throws
 * NullPointerException.
 */
package csdk.gluiap.impl;

import csdk.gluiap.IPurchaseValidation;
import csdk.gluiap.IPurchaseValidationListener;

import java.util.concurrent.ExecutorService;

public class DummyPurchaseValidation implements IPurchaseValidation {
    @Override
    public void ValidatePurchase(String jsonReceipt, boolean isSandbox, final IPurchaseValidationListener listener, ExecutorService resultProcessor) {
        // The callback runs before this method returns, not later on resultProcessor.
        listener.onResponse(null, null);
    }

    @Override
    public void ConsumePurchase(String transactionId, String productId, boolean isSandbox, IPurchaseValidationListener listener, ExecutorService resultProcessor) {
        listener.onResponse(null, null);
    }

    @Override
    public void GetSubscriptionAwards(String productId, IPurchaseValidationListener listener, ExecutorService resultProcessor) {
        listener.onResponse(null, null);
    }

    @Override
    public void GetSubscriptions(String userId, IPurchaseValidationListener listener, ExecutorService resultProcessor) {
        listener.onResponse(null, null);
    }
}
