/*
 * Buffers IInAppPurchase calls until a real implementation arrives through delegateTo. It then
 * replays them in arrival order and forwards later calls directly. mInAppPurchase and mQueue are
 * guarded by this object's monitor, and the delegate is always called outside it. A call is queued
 * while there is no delegate or while the queue still holds replayed work, so new calls never
 * overtake older ones. destroy drops pending calls and swaps in a no-op delegate, and the three
 * internal_ methods bypass the queue entirely.
 */
package csdk.gluiap.impl;

import csdk.gluiap.IInAppPurchase;
import csdk.gluiap.IInAppPurchaseListener;
import csdk.gluiap.util.Common;
import csdk.gluiap.util.IAction1;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public class QueuingInAppPurchase implements IInAppPurchase {

    /**
     * Null until delegateTo or destroy runs. After destroy it is a DestroyedInAppPurchase.
     */
    private IInAppPurchase mInAppPurchase;
    /**
     * Pending calls in arrival order. During a drain the action being run stays at the head, which
     * keeps the queue non-empty and makes new calls wait behind it.
     */
    private final Queue<IAction1<IInAppPurchase>> mQueue = new ArrayDeque<IAction1<IInAppPurchase>>();

    /**
     * Only the first call takes effect. Later calls, and any call after destroy, return at once
     * because the delegate is already set. Actions run on the caller's thread without the lock, so
     * the delegate may call back into this object without deadlocking.
     */
    public void delegateTo(IInAppPurchase inAppPurchase) {
        boolean headAlreadyExecuted = false;
        synchronized (this) {
            if (mInAppPurchase != null) {
                return;
            }
            mInAppPurchase = inAppPurchase;
        }
        // The head stays in the queue while it runs, so calls made meanwhile keep queuing behind it.
        while (true) {
            IInAppPurchase impl;
            IAction1<IInAppPurchase> head;
            synchronized (this) {
                // The first pass polls nothing because nothing has run yet, and each later pass
                // removes the action just run. With queue [A, B]: pass one runs A; pass two polls
                // A and runs B; pass three polls B, finds the queue empty and stops. A call made
                // while A runs is added after B.
                if (headAlreadyExecuted) {
                    mQueue.poll();
                } else {
                    headAlreadyExecuted = true;
                }
                // The loop stops under the lock with the queue empty, so the next caller sees no
                // queue and calls the delegate directly. If destroy cleared the queue during an
                // action, the poll above returns null and the loop ends here.
                if (mQueue.isEmpty()) {
                    break;
                }
                // Re-read on every pass because destroy may have swapped the delegate while the
                // previous action ran.
                impl = mInAppPurchase; // Local copy taken under the lock
                head = mQueue.peek();
            }
            head.apply(impl);
        }
    }

    @Override
    public void queryProducts(List<String> productIDs) {
        IInAppPurchase impl;
        synchronized (this) {
            // The check and the enqueue share one lock hold, so a concurrent delegateTo cannot
            // finish draining between them and miss this call.
            if (unsafe_shouldQueue()) {
                // The queued call gets its own copy, so changes the caller makes to the list
                // afterwards do not alter the replayed request. On this path a null list throws
                // NullPointerException.
                final List<String> productIdsCopy = new ArrayList<String>(productIDs);
                IAction1<IInAppPurchase> action = new IAction1<IInAppPurchase>() {
                    @Override
                    public void apply(IInAppPurchase p) {
                        p.queryProducts(productIdsCopy);
                    }
                };
                mQueue.add(action);
                return;
            } else {
                impl = mInAppPurchase;
            }
        }
        // Runs outside the lock, so a slow or re-entrant delegate does not block other callers.
        impl.queryProducts(productIDs);
    }

    @Override
    public void requestPurchase(final String productID) {
        IInAppPurchase impl;
        synchronized (this) {
            if (unsafe_shouldQueue()) {
                IAction1<IInAppPurchase> action = new IAction1<IInAppPurchase>() {
                    @Override
                    public void apply(IInAppPurchase p) {
                        p.requestPurchase(productID);
                    }
                };
                mQueue.add(action);
                return;
            } else {
                impl = mInAppPurchase;
            }
        }
        impl.requestPurchase(productID);
    }

    @Override
    public void consumePurchase(final String transactionID, final double priceInUSD, final Map<String, Object> customProperties) {
        IInAppPurchase impl;
        synchronized (this) {
            if (unsafe_shouldQueue()) {
                IAction1<IInAppPurchase> action = new IAction1<IInAppPurchase>() {
                    // The map is cloned with Common.shallowClone when the action is built, at call
                    // time, not when it is replayed.
                    private final Map<String, Object> extraCopy = Common.shallowClone(customProperties);
                    @Override
                    public void apply(IInAppPurchase p) {
                        p.consumePurchase(transactionID, priceInUSD, extraCopy);
                    }
                };
                mQueue.add(action);
                return;
            } else {
                impl = mInAppPurchase;
            }
        }
        impl.consumePurchase(transactionID, priceInUSD, customProperties);
    }

    @Override
    public void restorePurchases() {
        IInAppPurchase impl;
        synchronized (this) {
            if (unsafe_shouldQueue()) {
                IAction1<IInAppPurchase> action = new IAction1<IInAppPurchase>() {
                    @Override
                    public void apply(IInAppPurchase p) {
                        p.restorePurchases();
                    }
                };
                mQueue.add(action);
                return;
            } else {
                impl = mInAppPurchase;
            }
        }
        impl.restorePurchases();
    }

    @Override
    public void querySubscriptions() {
        IInAppPurchase impl;
        synchronized (this) {
            if (unsafe_shouldQueue()) {
                IAction1<IInAppPurchase> action = new IAction1<IInAppPurchase>() {
                    @Override
                    public void apply(IInAppPurchase p) {
                        p.querySubscriptions();
                    }
                };
                mQueue.add(action);
                return;
            } else {
                impl = mInAppPurchase;
            }
        }
        impl.querySubscriptions();
    }

    @Override
    public void querySubscriptionAwards() {
        IInAppPurchase impl;
        synchronized (this) {
            if (unsafe_shouldQueue()) {
                IAction1<IInAppPurchase> action = new IAction1<IInAppPurchase>() {
                    @Override
                    public void apply(IInAppPurchase p) {
                        p.querySubscriptionAwards();
                    }
                };
                mQueue.add(action);
                return;
            } else {
                impl = mInAppPurchase;
            }
        }
        impl.querySubscriptionAwards();
    }

    @Override
    public void queryNotifications() {
        IInAppPurchase impl;
        synchronized (this) {
            if (unsafe_shouldQueue()) {
                IAction1<IInAppPurchase> action = new IAction1<IInAppPurchase>() {
                    @Override
                    public void apply(IInAppPurchase p) {
                        p.queryNotifications();
                    }
                };
                mQueue.add(action);
                return;
            } else {
                impl = mInAppPurchase;
            }
        }
        impl.queryNotifications();
    }

    @Override
    public void consumeNotification(final String nID) {
        IInAppPurchase impl;
        synchronized (this) {
            if (unsafe_shouldQueue()) {
                IAction1<IInAppPurchase> action = new IAction1<IInAppPurchase>() {
                    @Override
                    public void apply(IInAppPurchase p) {
                        p.consumeNotification(nID);
                    }
                };
                mQueue.add(action);
                return;
            } else {
                impl = mInAppPurchase;
            }
        }
        impl.consumeNotification(nID);
    }

    @Override
    public void setUserID(final String userID) {
        IInAppPurchase impl;
        synchronized (this) {
            if (unsafe_shouldQueue()) {
                IAction1<IInAppPurchase> action = new IAction1<IInAppPurchase>() {
                    @Override
                    public void apply(IInAppPurchase p) {
                        p.setUserID(userID);
                    }
                };
                mQueue.add(action);
                return;
            } else {
                impl = mInAppPurchase;
            }
        }
        impl.setUserID(userID);
    }

    /**
     * Not queued: it acts at once, even before delegateTo, and any pending calls are discarded.
     */
    @Override
    public void destroy() {
        IInAppPurchase impl;
        synchronized (this) {
            // Swap for a dummy implementation once destroyed.
            impl = mInAppPurchase;
            // With a non-null delegate and an empty queue, unsafe_shouldQueue is false from now
            // on, so later calls go straight to the no-op delegate, and a later delegateTo returns
            // early.
            mInAppPurchase = new DestroyedInAppPurchase();
            mQueue.clear();
        }
        // Null when destroy runs before any delegate was set, in which case there is nothing to
        // release.
        if (impl != null) {
            impl.destroy();
        }
    }

    @Override
    public void setInAppPurchaseListener(final IInAppPurchaseListener listener) {
        IInAppPurchase impl;
        synchronized (this) {
            // Queued like the other calls, so a listener set before delegateTo reaches the
            // implementation in order with the calls around it.
            if (unsafe_shouldQueue()) {
                IAction1<IInAppPurchase> action = new IAction1<IInAppPurchase>() {
                    @Override
                    public void apply(IInAppPurchase p) {
                        p.setInAppPurchaseListener(listener);
                    }
                };
                mQueue.add(action);
                return;
            } else {
                impl = mInAppPurchase;
            }
        }
        impl.setInAppPurchaseListener(listener);
    }

    @Override
    public void internal_setAnalyticsData(final String analyticsDeviceId, final String analyticsApplicationName, final String analyticsEnvironment) {
        IInAppPurchase impl;
        synchronized (this) {
            if (unsafe_shouldQueue()) {
                IAction1<IInAppPurchase> action = new IAction1<IInAppPurchase>() {
                    @Override
                    public void apply(IInAppPurchase p) {
                        p.internal_setAnalyticsData(analyticsDeviceId, analyticsApplicationName, analyticsEnvironment);
                    }
                };
                mQueue.add(action);
                return;
            } else {
                impl = mInAppPurchase;
            }
        }
        impl.internal_setAnalyticsData(analyticsDeviceId, analyticsApplicationName, analyticsEnvironment);
    }

    /**
     * Not queued and read without the lock. A delegate must already be set by delegateTo or
     * destroy, otherwise mInAppPurchase is null and this throws NullPointerException.
     */
    @Override
    public void internal_setRevID(String revID) {
        // No queue
        mInAppPurchase.internal_setRevID(revID);
    }

    /**
     * Same precondition as internal_setRevID: a delegate must already be set.
     */
    @Override
    public void internal_setSessionID(String sessionID) {
        // No queue
        mInAppPurchase.internal_setSessionID(sessionID);
    }

    /**
     * Same precondition: before a delegate is set this throws NullPointerException, and after
     * destroy it returns null.
     */
    @Override
    public String internal_getConsumeRequestBody(String tx, String productID) {
        // No queue
        return mInAppPurchase.internal_getConsumeRequestBody(tx, productID);
    }

    /**
     * Called only while holding this object's lock, and reads both fields without locking itself.
     * Queue while there is no delegate, or while a drain still has work, so that new calls line up
     * behind the replayed ones.
     */
    private boolean unsafe_shouldQueue() {
        return mInAppPurchase == null || !mQueue.isEmpty();
    }

}
