/*
 * Wraps the central services server event bus behind one abstract API with two implementations.
 * RealEventBus delegates to IServerEventBus, and DisconnectedEventBus is used when that class
 * cannot be loaded. SHARED is chosen once at class initialization and GLOBAL_TOKEN is taken from
 * it. Event exposes its four fields as a read-only Map under fixed key names, and RealEventBus
 * rebuilds an Event from the map the server side delivers.
 */
package csdk.gluads.eventbus;

import android.util.Log;

import csdk.glucentralservices.eventbus.IServerEventBus;
import csdk.glucentralservices.eventbus.IServerEventHandler;
import csdk.glucentralservices.eventbus.ServerEventBus;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class GluEventBus {
    private static final String EVT_CHANNEL = "channel";
    private static final String EVT_ACTION = "action";
    private static final String EVT_SENDER = "sender";
    private static final String EVT_DATA = "data";

    /**
     * Declared before the buses, so KEYS is already set by the time any Event reads it.
     */
    private static final Set<String> KEYS = createKeys();
    private static GluEventBus createEventBus() {
        try {
            IServerEventBus serverEventBus = ServerEventBus.getShared();
            return new RealEventBus(serverEventBus);
        } catch (NoClassDefFoundError e) {
            return DISCONNECTED;
        }
    }
    private static Set<String> createKeys() {
        Set<String> keys = new HashSet<>();
        keys.add(EVT_CHANNEL);
        keys.add(EVT_ACTION);
        keys.add(EVT_SENDER);
        keys.add(EVT_DATA);
        return keys;
    }

    /**
     * Must be declared before SHARED: createEventBus returns DISCONNECTED, which would still be
     * null if SHARED were initialized first.
     */
    public static final GluEventBus DISCONNECTED = new DisconnectedEventBus();
    public static final GluEventBus SHARED = createEventBus();
    /**
     * On the disconnected bus this token is the bus object itself.
     */
    public static final Object GLOBAL_TOKEN = SHARED.globalToken();

    /**
     * The collection named tokens carries channel names, as the handler in this package passes its
     * own channel in it.
     */
    public abstract Object subscribe(Object token, String handler, java.util.Collection<String> tokens, IEventHandler cb);
    public abstract void unsubscribe(Object token);
    public abstract void publish(Object token, Event e);
    public abstract boolean isConnected();
    protected abstract Object globalToken();

    public interface IEventHandler {
        void handleEvent(GluEventBus eventBus, Object token, String handler, Event e) throws Exception;
    }

    /**
     * A fixed-key Map view over four public fields. Reads reflect the fields' current values, and
     * every mutating Map method throws.
     */
    public static class Event implements Map<String, Object> {
        public String channel;
        public String action;
        public String sender;
        public Map<String, Object> data;

        public Event() {
        }

        public Event(String channel, String action, String sender, Map<String, Object> data) {
            this.channel = channel;
            this.action = action;
            this.sender = sender;
            this.data = data;
        }

        @Override
        public int size() {
            // Always 4, because keySet is KEYS no matter which fields are null, so isEmpty is
            // always false.
            return keySet().size();
        }

        @Override
        public boolean isEmpty() {
            return size() == 0;
        }

        @Override
        public boolean containsKey(Object o) {
            // True for the four key names even when the matching field is null.
            return KEYS.contains(o);
        }

        @Override
        public boolean containsValue(Object o) {
            return values().contains(o);
        }

        @Override
        public Object get(Object o) {
            // Null and unknown keys both give null, as does a known key whose field is null.
            if (o == null) {
                return null;
            }
            if (o.equals(EVT_CHANNEL)) {
                return channel;
            }
            if (o.equals(EVT_ACTION)) {
                return action;
            }
            if (o.equals(EVT_SENDER)) {
                return sender;
            }
            if (o.equals(EVT_DATA)) {
                return data;
            }
            return null;
        }

        @Override
        public Object put(String s, Object o) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Object remove(Object o) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void putAll(Map<? extends String, ?> map) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void clear() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Set<String> keySet() {
            return KEYS;
        }

        @Override
        public Collection<Object> values() {
            // The order is channel, action, sender, data. Arrays.asList accepts nulls, so
            // containsValue(null) is true when any field is null.
            return Arrays.asList((Object) channel, action, sender, data);
        }

        @Override
        public Set<Entry<String, Object>> entrySet() {
            // A new set is built on each call from immutable entries, so setValue on an entry
            // throws and the Event is left unchanged.
            Set<Entry<String, Object>> set = new HashSet<>();
            set.add(new AbstractMap.SimpleImmutableEntry<String, Object>(EVT_CHANNEL, channel));
            set.add(new AbstractMap.SimpleImmutableEntry<String, Object>(EVT_ACTION, action));
            set.add(new AbstractMap.SimpleImmutableEntry<String, Object>(EVT_SENDER, sender));
            set.add(new AbstractMap.SimpleImmutableEntry<String, Object>(EVT_DATA, data));
            return set;
        }
    }

    private static class DisconnectedEventBus extends GluEventBus {
        @Override
        public Object subscribe(Object token, String handler, Collection<String> tokens, IEventHandler cb) {
            if (cb != null) {
                try {
                    // Tells the subscriber at once that it is unsubscribed, with null data. An
                    // exception from the handler is logged and not rethrown, and the returned
                    // token is null.
                    cb.handleEvent(this, token, handler, new Event("#me", "unsubscribed", "@eb." + "disconnected", null));
                } catch (Exception e) {
                    Log.e("DisconnectedEventBus", "Failed to destroy handler", e);
                }
            }
            return null;
        }

        @Override
        public void unsubscribe(Object token) {
            // nop.
        }

        @Override
        public void publish(Object token, Event e) {
            // nop.
        }

        @Override
        public boolean isConnected() {
            return false;
        }

        @Override
        protected Object globalToken() {
            // The bus serves as its own global token, so GLOBAL_TOKEN equals DISCONNECTED on this
            // path.
            return this;
        }
    }

    private static class RealEventBus extends GluEventBus {
        private final IServerEventBus mEventBus;

        public RealEventBus(IServerEventBus bus) {
            mEventBus = bus;
        }

        @Override
        public Object subscribe(Object token, String handler, java.util.Collection<String> tokens, final IEventHandler cb) {
            // A null cb passes a null wrapper through to the server bus.
            IServerEventHandler cbWrapper = null;
            if (cb != null) {
                cbWrapper = new IServerEventHandler() {
                    @Override
                    public void handleEvent(IServerEventBus eventBus, Object token, String handler, Map<String, Object> evt) throws Exception {
                        Event e = null;
                        // A null event map reaches cb as a null Event.
                        if (evt != null) {
                            e = new Event();
                            // These casts throw ClassCastException if the map holds other types
                            // under these keys.
                            e.channel = (String) evt.get(EVT_CHANNEL);
                            e.action = (String) evt.get(EVT_ACTION);
                            e.sender = (String) evt.get(EVT_SENDER);
                            e.data = (Map<String, Object>) evt.get(EVT_DATA);
                        }
                        // Passes this wrapper rather than the server bus, so handlers always see a
                        // GluEventBus.
                        cb.handleEvent(RealEventBus.this, token, handler, e);
                    }
                };
            }
            return mEventBus.subscribe(token, handler, tokens, cbWrapper);
        }

        @Override
        public void unsubscribe(Object token) {
            mEventBus.unsubscribe(token);
        }

        @Override
        public void publish(Object token, Event e) {
            // The Event is passed unchanged; through its Map view the channel, action, sender and
            // data can be read under those key names.
            mEventBus.publish(token, e);
        }

        @Override
        protected Object globalToken() {
            return mEventBus.globalToken();
        }

        @Override
        public boolean isConnected() {
            return true;
        }
    }
}
