/*
 * Publish/subscribe facade over the central-services server event bus. SHARED is a real bus when
 * ServerEventBus loads, and the no-op DISCONNECTED bus when its classes are absent. Events are
 * Event objects that expose channel, action, sender and data both as fields and as a read-only
 * four-key map. The real bus publishes that map, and on delivery rebuilds an Event from the
 * received map before calling the handler. subscribe returns a token that is later used to
 * unsubscribe.
 */
package csdk.gluapptracking.eventbus;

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

/**
 * This class allows a light-weight pub-sub between the different classes
 */
public abstract class GluEventBus {
    // region Constants

    public static final GluEventBus SHARED;
    public static final GluEventBus DISCONNECTED;

    /**
     * Taken from SHARED once at class load; with the disconnected bus it is that bus object
     * itself.
     */
    public static final Object GLOBAL_TOKEN;

    /**
     * The four keys of every Event, returned by each event's keySet. createKeys runs before the
     * EVT_ fields appear, but it reads them correctly because static final Strings set from
     * literals are constant variables.
     */
    private static final Set<String> KEYS = createKeys();
    private static final String EVT_CHANNEL = "channel";
    private static final String EVT_ACTION = "action";
    private static final String EVT_SENDER = "sender";
    private static final String EVT_DATA = "data";

    // endregion

    // region Public API

    public abstract Object subscribe(Object identifier, String wanted, Collection<String> channels, IEventHandler handler);

    public abstract void unsubscribe(Object token);

    public abstract void publish(Object identifier, Event event);

    public abstract boolean isConnected();

    // endregion

    // region Protected API

    protected abstract Object globalToken();

    // endregion

    // region Static Methods

    private static GluEventBus createEventBus() {
        // Only NoClassDefFoundError is caught, which is what touching ServerEventBus raises when
        // the central-services classes are missing. Any other failure propagates out of class
        // initialization.
        try {
            IServerEventBus sharedBus = ServerEventBus.getShared();
            return new RealEventBus(sharedBus);
        } catch (NoClassDefFoundError ex) {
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

    // endregion

    // region Inner Classes

    public interface IEventHandler {
        /**
         * event is null when the real bus delivers null data.
         */
        void handleEvent(GluEventBus gluEventBus, Object identifier, String wanted, Event event) throws Exception;
    }

    private static class RealEventBus extends GluEventBus {
        private final IServerEventBus mEventBus;

        public RealEventBus(IServerEventBus eventBus) {
            mEventBus = eventBus;
        }

        @Override
        public Object subscribe(Object identifier, String wanted, Collection<String> channels, final IEventHandler handler) {
            IServerEventHandler eventHandler;

            // A null handler is passed on as a null server handler. Otherwise an adapter turns
            // each raw data map into an Event: {channel: "#csdk.gluAppTracking", action:
            // "reconfigure", data: {...}} becomes an Event whose sender is null. The casts are
            // unchecked, so a non-String channel or non-Map data throws ClassCastException out of
            // handleEvent.
            if (handler != null) {
                eventHandler = new IServerEventHandler() {
                    @Override
                    public void handleEvent(IServerEventBus serverEventBus, Object identifier, String wanted, Map<String, Object> data) throws Exception {
                        // Create the single per arguments

                        Event event;

                        if (data != null) {
                            event = new Event();
                            event.channel = (String) data.get(EVT_CHANNEL);
                            event.action = (String) data.get(EVT_ACTION);
                            event.sender = (String) data.get(EVT_SENDER);
                            event.data = (Map<String, Object>) data.get(EVT_DATA);
                        } else {
                            event = null;
                        }

                        // Call the actual call

                        handler.handleEvent(RealEventBus.this, identifier, wanted, event);
                    }
                };
            } else {
                eventHandler = null;
            }

            return mEventBus.subscribe(identifier, wanted, channels, eventHandler);
        }

        @Override
        public void unsubscribe(Object token) {
            mEventBus.unsubscribe(token);
        }

        @Override
        public void publish(Object identifier, Event event) {
            // The Event itself is handed over; because it is a Map, its four keys are what the
            // server bus and the receiving adapters read.
            mEventBus.publish(identifier, event);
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

    /**
     * Used when central services are absent: publishes and unsubscribes are dropped, and no token
     * is issued.
     */
    private static class DisconnectedEventBus extends GluEventBus {
        @Override
        public Object subscribe(Object identifier, String wanted, Collection<String> channels, IEventHandler handler) {
            // Tells the handler at once that it is unsubscribed, with channel #me, action
            // unsubscribed, sender @eb.disconnected and null data. A handler exception is only
            // logged, and null is returned as the token.
            if (handler != null) {
                try {
                    Event event = new Event("#me", "unsubscribed", "@eb.disconnected", null);
                    handler.handleEvent(this, identifier, wanted, event);
                } catch (Exception ex) {
                    Log.e("DisconnectedEventBus", "Failed to destroy handler", ex);
                }
            }

            return null;
        }

        @Override
        public void unsubscribe(Object token) {
        }

        @Override
        public void publish(Object identifier, Event event) {
        }

        @Override
        protected Object globalToken() {
            return this;
        }

        @Override
        public boolean isConnected() {
            return false;
        }
    }

    /**
     * Read-only Map view over the four public fields. size counts the four keys, and containsKey
     * is true for them even when a field is null. put, remove, putAll and clear throw
     * UnsupportedOperationException, while the fields themselves stay writable.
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
            return keySet().size();
        }

        @Override
        public boolean isEmpty() {
            return size() == 0;
        }

        @Override
        public boolean containsKey(Object key) {
            return KEYS.contains(key);
        }

        @Override
        public boolean containsValue(Object value) {
            return values().contains(value);
        }

        @Override
        public Object get(Object key) {
            // Null or unknown keys give null, the same result as a known key whose field is null.
            if (key == null) {
                return null;
            }

            if (key.equals(EVT_CHANNEL)) {
                return channel;
            }

            if (key.equals(EVT_ACTION)) {
                return action;
            }

            if (key.equals(EVT_SENDER)) {
                return sender;
            }

            if (key.equals(EVT_DATA)) {
                return data;
            }

            return null;
        }

        @Override
        public Object put(String key, Object value) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Object remove(Object key) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void putAll(Map<? extends String, ?> m) {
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
            // Rebuilt on each call in the fixed order channel, action, sender, data, so
            // containsValue compares against all four fields.
            return Arrays.asList(new Object[]{channel, action, sender, data});
        }

        @Override
        public Set<Entry<String, Object>> entrySet() {
            // A fresh set of immutable entries is built on every call; changes to it do not reach
            // the event.
            Set<Entry<String, Object>> entries = new HashSet<>();
            entries.add(new AbstractMap.SimpleImmutableEntry<String, Object>(EVT_CHANNEL, channel));
            entries.add(new AbstractMap.SimpleImmutableEntry<String, Object>(EVT_ACTION, action));
            entries.add(new AbstractMap.SimpleImmutableEntry<String, Object>(EVT_SENDER, sender));
            entries.add(new AbstractMap.SimpleImmutableEntry<String, Object>(EVT_DATA, data));

            return entries;
        }
    }

    // endregion

    // region Initializer

    static {
        // DISCONNECTED must be assigned first because createEventBus may return it. GLOBAL_TOKEN
        // comes last because it reads SHARED.
        DISCONNECTED = new DisconnectedEventBus();
        SHARED = createEventBus();
        GLOBAL_TOKEN = SHARED.globalToken();
    }

    // endregion
}
