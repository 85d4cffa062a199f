package com.nordanix.plugins.astats.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Event bus backed by LocalBroadcastManager, so broadcasts stay within this process.
 */
public class LocalBroadcastManagerEventBus implements EventBus {
    
    /** Sync object for instance */
    private static final Object INSTANCE_LOCK = new Object();
    
    /** instance */
    private static volatile EventBus sInstance;
    
    /** Sync object for state */
    private final Object mStateLock = new Object();
    
    /** Local broadcast manager */
    private final LocalBroadcastManager mLbm;
    
    /** State object */
    private State mState;
    
    /**
     * Constructor
     */
    private LocalBroadcastManagerEventBus(Context context) {
        super();
        mLbm = LocalBroadcastManager.getInstance(context);
        mState = new State();
    }
    
    private void doUnsubscribe(BroadcastReceiver broadcastReceiver) {
        mLbm.unregisterReceiver(broadcastReceiver);
    }
    
    /**
     * Retrieves the singleton instance or throws {@link IllegalStateException} if {@link #getInstance(android.content.Context)} has not been
     * called.
     */
    public static EventBus getInstance() {
        // Reads the volatile field once, so the value that is checked is the same value that is
        // returned.
        EventBus eb = sInstance;
        if (eb == null) {
            throw new IllegalStateException("Not configured");
        }
        return eb;
    }
    
    /**
     * Retrieve the singleton instance, configuring it if necessary.
     */
    public static EventBus getInstance(Context context) {
        Common.require(context != null, "context == null");
        // Double-checked locking on the volatile field ensures only one instance is created. A
        // context passed on later calls is ignored.
        if (sInstance == null) {
            synchronized (INSTANCE_LOCK) {
                if (sInstance == null) {
                    sInstance = new LocalBroadcastManagerEventBus(context);
                }
            }
        }
        return sInstance;
    }
    
    /** {@inheritDoc} */
    
    @Override
    public EventBus publish(Intent intent) {
        if (intent != null) {
            mLbm.sendBroadcast(intent);
        }
        return this;
    }
    
    /** {@inheritDoc} */
    
    @Override
    public EventBus subscribe(Object key, Subscriber subscriber, IntentFilter intentFilter) {
        // Null arguments are silently ignored.
        if (key != null && subscriber != null && intentFilter != null) {
            BroadcastReceiver br;
            synchronized (mStateLock) {
                SubscriberData sd = mState.subscribers.get(key);
                // A key that is already subscribed reuses its receiver, so a second filter adds to
                // it and the new subscriber is ignored.
                if (sd == null) {
                    br = new SubscriberAdapter(key, subscriber);
                    // State is replaced copy-on-write under the lock, never changed in place.
                    mState = mState.subscribe(key, subscriber, br);
                } else {
                    br = sd.broadcastReceiver;
                }
            }
            
            // Registration happens outside the lock, so it never runs while mStateLock is held.
            mLbm.registerReceiver(br, intentFilter);
        }
        return this;
    }

    /** {@inheritDoc} */
    
    @Override
	public EventBus unsubscribe(Object key) {
        if (key != null) {
            SubscriberData sd;
            Map<Object, SubscriberData> subscribers;
            synchronized (mStateLock) {
                // Takes the map from before removal so the receiver can still be looked up after
                // the state is swapped.
                subscribers = mState.subscribers;
                mState = mState.unsubscribe(key);
            }
            
            // This snapshot is never modified once published, so reading it outside the lock is
            // consistent.
            sd = subscribers.get(key);
            if (sd != null) {
                doUnsubscribe(sd.broadcastReceiver);
            }
        }
        return this;
    }
    
    /**
     * Adapts a {@link Subscriber} to the {@link BroadcastReceiver} registered with {@link LocalBroadcastManager}.
     * Both the key and the {@link Subscriber} are weakly referenced.
     * <p/>
     * Once either has been garbage collected, this receiver unregisters itself on the next broadcast and therefore
     * does not require manual cleanup by the client.
     */
    private class SubscriberAdapter extends BroadcastReceiver {

        /** Logger instance */
        private final Logger mLog = LoggerFactory.getLogger(getClass());
        
        /** The key */
        private final Reference<Object> mKey;
        
        /** The subscriber */
        private final Reference<Subscriber> mSubscriber;
        
        /**
         * Constructor
         */
        public SubscriberAdapter(Object key, Subscriber subscriber) {
            super();
            mKey = new WeakReference<Object>(key);
            mSubscriber = new WeakReference<Subscriber>(subscriber);
        }

        /** {@inheritDoc} */
        
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both references are read into locals before the check, so neither can be collected
            // between the check and the call.
            Subscriber s = mSubscriber.get();
            Object k = mKey.get();
            if (s != null && k != null) {
                s.onReceive(context, intent);
            } else {
                mLog.debug("Key has been garbage collected - release {}", this);
                // The adapter unregisters itself once either the key or the subscriber has been
                // collected.
                doUnsubscribe(this);
            }
        }
    } // end inner class SubscriberAdapter
    
    
    /**
     * Subscriber data
     */
    private static class SubscriberData {

        /** The subscriber */
        public final Subscriber subscriber;
        
        /** The broadcast receiver */
        public final BroadcastReceiver broadcastReceiver;
        
        /**
         * Constructor
         */
        public SubscriberData(Subscriber subscriber, BroadcastReceiver broadcastReceiver) {
            super();
            this.subscriber = subscriber;
            this.broadcastReceiver = broadcastReceiver;
        }
    }
    
    /**
     * Immutable state holder class which also implements the immutable API for subscribe/unsubscribe.
     */
    private static class State {
        
        /** Subscribers */
        public final Map<Object, SubscriberData> subscribers;
        
        /**
         * Constructor
         */
        public State() {
            this(null);
        }
        
        /**
         * Constructor
         */
        private State(Map<Object, SubscriberData> subscribers) {
            super();
            // Keys are held weakly, so entries disappear once callers drop their key objects.
            this.subscribers = subscribers != null ? subscribers : new WeakHashMap<Object, SubscriberData>();
        }
        
        /**
         * Clones the subscribers collection.
         */
        private Map<Object, SubscriberData> cloneSubscribers() {
            // The copy lets a published map stay unchanged while a new state is built.
            return new WeakHashMap<Object, SubscriberData>(subscribers);
        }
        
        /**
         * Subscribes and returns a new {@link State} instance.
         */
        public State subscribe(Object key, Subscriber subscriber, BroadcastReceiver broadcastReceiver) {
            Map<Object, SubscriberData> subs = cloneSubscribers();
            subs.put(key, new SubscriberData(subscriber, broadcastReceiver));
            return new State(subs);
        }
        
        /**
         * Unsubscribes and returns a new {@link State} instance if necessary otherwise the same instance is returned.
         */
        public State unsubscribe(Object key) {
            // avoids allocation of new state objects unnecessarily.
            if (subscribers.containsKey(key)) {
                Map<Object, SubscriberData> subs = cloneSubscribers();
                subs.remove(key);
                return new State(subs);
            }
            return this;
        }
    } // end inner class State
}
