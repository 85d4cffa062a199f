package csdk.gluiap;

import java.util.concurrent.ExecutorService;

/**
 * Server validation (GVS) of purchases and the subscription service (GSS). Results reach the
 * listener on the given executor, or on the calling thread when it is null.
 */
public interface IPurchaseValidation {
    void ValidatePurchase(String receipt, boolean isSub, IPurchaseValidationListener listener, ExecutorService executor);

    void ConsumePurchase(String receipt, String uid, boolean isSub, IPurchaseValidationListener listener, ExecutorService executor);

    void GetSubscriptionAwards(String userUid, IPurchaseValidationListener listener, ExecutorService executor);

    void GetSubscriptions(String userUid, IPurchaseValidationListener listener, ExecutorService executor);
}
