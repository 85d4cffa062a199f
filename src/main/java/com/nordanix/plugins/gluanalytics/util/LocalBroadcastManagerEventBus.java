/*
 * Implements EventBus as a process-wide singleton over LocalBroadcastManager. subscribe registers
 * one receiver per UUID key for every given filter, and the key-to-receiver map lets unsubscribe
 * find and unregister it. The receiver holds its Subscriber weakly: once the subscriber is
 * collected, the next matching broadcast unregisters the key itself. publish sends the intent
 * through the same manager, so only receivers in this process see it.
 */
package com.nordanix.plugins.gluanalytics.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A dispatcher based on LocalBroadcastManager.
 */
public class LocalBroadcastManagerEventBus implements EventBus {
    private final LocalBroadcastManager mLbm;
    private final Map<UUID, BroadcastReceiver> mReceivers;
    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance.
     */
    private static volatile EventBus sInstance;

    private LocalBroadcastManagerEventBus(Context context) {
        mLbm = LocalBroadcastManager.getInstance(context);
        mReceivers = new HashMap<UUID, BroadcastReceiver>();
    }

    public static boolean isSupported() {
        return true;
    }

    /**
     * Only the first non-null context creates the instance; later contexts are ignored.
     */
    public static EventBus getInstance(Context ctx) {
        Common.require(ctx != null, "context can't be null.");
        if (sInstance == null) {
            synchronized (LocalBroadcastManagerEventBus.class) {
                if (sInstance == null) {
                    sInstance = new LocalBroadcastManagerEventBus(ctx);
                }
            }
        }
        return sInstance;
    }

    @Override
    public void subscribe(UUID key, Subscriber weakSubscriber,
            Iterable<IntentFilter> filters) {
        Common.require(key != null, "key can't be null.");
        Common.require(weakSubscriber != null, "weakSubscriber can't be null.");
        Common.require(filters != null, "filters can't be null.");

        // Subscribing an existing key first drops its old receiver, so each key has at most one
        // registration.
        unsubscribe(key);
        BroadcastReceiver receiver = new SubscriberAdapter(key, weakSubscriber);
        // Only the map is guarded by the lock; LocalBroadcastManager calls happen outside it.
        synchronized (this) {
            mReceivers.put(key, receiver);
        }
        for (IntentFilter filter : filters) {
            mLbm.registerReceiver(receiver, filter);
        }
    }

    @Override
    public void unsubscribe(UUID key) {
        Common.require(key != null, "key can't be null.");

        BroadcastReceiver receiver;
        synchronized (this) {
            // Removing under the lock means the receiver is unregistered at most once. An unknown
            // key does nothing.
            receiver = mReceivers.remove(key);
        }
        if (null != receiver) {
            mLbm.unregisterReceiver(receiver);
        }
    }

    @Override
    public void publish(Intent intent) {
        Common.require(intent != null, "intent can't be null.");

        mLbm.sendBroadcast(intent);
    }

    private class SubscriberAdapter extends BroadcastReceiver {
        private final UUID mKey;
        private final Reference<Subscriber> mSubscriber;

        public SubscriberAdapter(UUID key, Subscriber subscriber) {
            mKey = key;
            mSubscriber = new WeakReference<Subscriber>(subscriber);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Subscriber subscriber = mSubscriber.get();
            if (null != subscriber) {
                // Passes this bus so the subscriber can publish or unsubscribe in response.
                subscriber.onReceive(LocalBroadcastManagerEventBus.this, intent);
            } else {
                // The subscriber was garbage-collected, so the registration removes itself.
                unsubscribe(mKey);
            }
        }
    }
}
