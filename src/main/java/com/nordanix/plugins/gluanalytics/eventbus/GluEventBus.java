/*
 * Gives the plugin one event bus facade that is either a wrapper around the central-services
 * server bus or a bus that does nothing. SHARED is chosen once at class load: if the server bus
 * classes are missing, createEventBus falls back to DISCONNECTED. Event exposes its four public
 * fields as a read-only four-key Map, so RealEventBus can publish it straight to the server bus
 * and rebuild Events from the maps it receives. The disconnected bus ignores publish and
 * unsubscribe and answers subscribe by sending the handler an unsubscribed event.
 */
package com.nordanix.plugins.gluanalytics.eventbus;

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
    private static final Set<String> KEYS = createKeys();

    /**
     * Declared before SHARED because static fields initialize in order and createEventBus may
     * return this field; declared later, it would still be null at that point.
     */
    public static final GluEventBus DISCONNECTED = new DisconnectedEventBus();
    public static final GluEventBus SHARED = createEventBus();
    /**
     * On the disconnected bus this is the bus object itself.
     */
    public static final Object GLOBAL_TOKEN = SHARED.globalToken();

    protected abstract Object globalToken();
    public abstract boolean isConnected();
    public abstract Object subscribe(Object sender, String id, Collection<String> channels, IEventHandler handler);
    public abstract void unsubscribe(Object token);
    public abstract void publish(Object sender, Event evt);

    private static GluEventBus createEventBus() {
        try {
            IServerEventBus eventBus = ServerEventBus.getShared();
            return new RealEventBus(eventBus);
        } catch (NoClassDefFoundError e) {
            return DISCONNECTED;
        }
    }

    private static Set<String> createKeys() {
        Set<String> keys = new HashSet<String>();
        keys.add(EVT_CHANNEL);
        keys.add(EVT_ACTION);
        keys.add(EVT_SENDER);
        keys.add(EVT_DATA);
        return keys;
    }

    public interface IEventHandler {
        void handleEvent(GluEventBus eventBus, Object token, String type, Event event) throws Exception;
    }

    /**
     * The key set is fixed at the four names, so size is always 4, isEmpty is always false, and
     * containsKey is true for those names even when the field is null.
     */
    public static class Event implements Map<String, Object> {
        public String channel;
        public String action;
        public String sender;
        public Map<String, Object> data;

        public Event() { }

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
            // A null or unknown key yields null, the same as a named field holding null.
            if (key == null) return null;
            else if (key.equals(EVT_CHANNEL)) return channel;
            else if (key.equals(EVT_ACTION)) return action;
            else if (key.equals(EVT_SENDER)) return sender;
            else if (key.equals(EVT_DATA)) return data;
            else return null;
        }

        @Override
        public Object put(String key, Object value) {
            // The map view is read-only; change an Event through its public fields instead.
            throw new UnsupportedOperationException();
        }

        @Override
        public Object remove(Object key) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void putAll(Map<? extends String, ?> t) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void clear() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Set<String> keySet() {
            // Returns the shared static set used by every Event, so callers must not modify it.
            return KEYS;
        }

        @Override
        public Collection<Object> values() {
            // Values come in the fixed order channel, action, sender, data, in a fixed-size list
            // built on each call.
            return Arrays.asList((Object)channel, action, sender, data);
        }

        @Override
        public Set<Entry<String, Object>> entrySet() {
            Set<Entry<String, Object>> entries = new HashSet<>();
            entries.add(new AbstractMap.SimpleImmutableEntry<String, Object>(EVT_CHANNEL, channel));
            entries.add(new AbstractMap.SimpleImmutableEntry<String, Object>(EVT_ACTION, action));
            entries.add(new AbstractMap.SimpleImmutableEntry<String, Object>(EVT_SENDER, sender));
            entries.add(new AbstractMap.SimpleImmutableEntry<String, Object>(EVT_DATA, data));
            return entries;
        }
    }

    private static class RealEventBus extends GluEventBus {

        private final IServerEventBus mEventBus;

        public RealEventBus(IServerEventBus eventBus) {
            mEventBus = eventBus;
        }

        @Override
        public Object subscribe(Object sender, String id, Collection<String> channels, final IEventHandler handler) {
            // With a null handler, the server bus is subscribed with null.
            IServerEventHandler serverEventHandler = null;
            if (handler != null) serverEventHandler = new IServerEventHandler() {
                @Override
                public void handleEvent(IServerEventBus eventBus, Object token, String type, Map<String, Object> eventMap) throws Exception {
                    Event event = null;
                    // A null map from the server reaches the handler as a null event; otherwise
                    // each field is cast, so a value of the wrong type throws ClassCastException
                    // out of this callback.
                    if (eventMap != null) {
                        event = new Event();
                        event.channel = (String) eventMap.get(EVT_CHANNEL);
                        event.action = (String) eventMap.get(EVT_ACTION);
                        event.sender = (String) eventMap.get(EVT_SENDER);
                        event.data = (Map<String, Object>) eventMap.get(EVT_DATA);
                    }
                    // Handlers receive the wrapper rather than the server bus, so their own
                    // unsubscribe calls go through GluEventBus.
                    handler.handleEvent(RealEventBus.this, token, type, event);
                }
            };
            return mEventBus.subscribe(sender, id, channels, serverEventHandler);
        }

        @Override
        public void unsubscribe(Object eventHandlerToken) {
            mEventBus.unsubscribe(eventHandlerToken);
        }

        @Override
        public void publish(Object sender, Event evt) {
            // Event is itself a Map, so it is handed over without conversion.
            mEventBus.publish(sender, evt);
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

    private static class DisconnectedEventBus extends GluEventBus {

        @Override
        protected Object globalToken() {
            return this; // make sure this will never match anything
        }

        @Override
        public boolean isConnected() {
            return false;
        }

        @Override
        public Object subscribe(Object sender, String id, Collection<String> channels, IEventHandler handler) {
            // trigger unsubscribe event to allow handler to destroy itself
            if (handler != null) {
                try {
                    // The handler is called synchronously before subscribe returns, with the
                    // sender as token and the id as type; channel "#me" and action "unsubscribed"
                    // let it tear itself down.
                    handler.handleEvent(this, sender, id, new Event(
                            "#me", "unsubscribed", "@eb.disconnected", null));
                } catch (Exception e) {
                    // Handler failures are logged and swallowed, so subscribe still returns.
                    Log.e("DisconnectedEventBus", "Failed to destroy handler", e);
                }
            }
            // Callers get a null token, and later unsubscribe and publish calls with it do nothing
            // here.
            return null;
        }

        @Override
        public void unsubscribe(Object eventHandlerToken) {
            // do nothing
        }

        @Override
        public void publish(Object sender, Event evt) {
            // do nothing
        }
    }
}
