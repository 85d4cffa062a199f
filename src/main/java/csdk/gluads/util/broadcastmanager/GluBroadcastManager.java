/*
 * Delivers LocalBroadcastManager broadcasts to one subscriber at a time and holds that subscriber
 * only weakly. subscribe unregisters any earlier receiver, wraps the subscriber in an adapter and
 * registers the adapter for each filter. The adapter forwards matching intents and, once the
 * subscriber has been garbage-collected, calls unsubscribe. getInstance gives a process-wide
 * instance.
 */
package csdk.gluads.util.broadcastmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import csdk.gluads.util.Common;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public class GluBroadcastManager implements IBroadcastManger {

    private final LocalBroadcastManager mLbm;
    private BroadcastReceiver mReceiver;

    private static volatile IBroadcastManger sInstance;

    /**
     * Creates the shared instance lazily with double-checked locking on the volatile field. A
     * context is required on every call, but only the first call's context is used.
     */
    public static IBroadcastManger getInstance(Context context) {
        Common.require(context != null, "context can't be null.");

        if (sInstance == null) {
            synchronized (GluBroadcastManager.class) {
                if (sInstance == null) {
                    sInstance = new GluBroadcastManager(context);
                }
            }
        }

        return sInstance;
    }

    public static boolean isSupported() {
        return true;
    }

    public GluBroadcastManager(Context context) {
        mLbm = LocalBroadcastManager.getInstance(context);
    }

    @Override
    public void subscribe(ISubscriber weakSubscriber, Iterable<IntentFilter> filters) {
        Common.require(weakSubscriber != null, "weakSubscriber can't be null.");
        Common.require(filters != null, "filters can't be null.");

        // Only one receiver is kept, so the earlier one is unregistered here; otherwise it would
        // keep receiving after being replaced.
        unsubscribe();

        mReceiver = new SubscriberAdapter(weakSubscriber);
        for (IntentFilter filter : filters) {
            mLbm.registerReceiver(mReceiver, filter);
        }
    }

    @Override
    public void unsubscribe() {
        if (mReceiver != null) {
            mLbm.unregisterReceiver(mReceiver);
        }
    }

    private class SubscriberAdapter extends BroadcastReceiver {

        private final Reference<ISubscriber> mSubscriber;

        public SubscriberAdapter(ISubscriber weakSubscriber) {
            // Only a weak reference is kept, so the caller must hold the subscriber strongly for
            // as long as it wants broadcasts.
            mSubscriber = new WeakReference<>(weakSubscriber);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            ISubscriber strongSubscriber = mSubscriber.get();
            if (strongSubscriber != null) {
                strongSubscriber.onReceive(GluBroadcastManager.this, intent);
            } else {
                unsubscribe();
            }
        }
    }
}
