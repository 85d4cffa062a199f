package csdk.glucustomersupport.eventbus;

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
 * Abstracts the <code>ServerEventBus</code> from the Central Services SDK
 * which is not always available.
 * Subclasses provide an adapter to the real <code>ServerEventBus</code> or provide
 * a dummy implementation in case it cannot be loaded.
 */
public abstract class GluEventBus {

    // event payload keys
    private static final String EVT_CHANNEL = "channel";
    private static final String EVT_ACTION = "action";
    private static final String EVT_SENDER = "sender";
    private static final String EVT_DATA = "data";

    /** Handler for events posted on the event bus. */
    public static interface IEventHandler {
        /**
         * Handler to receive event payload.
         * @param eventBus The notifying event bus
         * @param token token of the receiver
         * @param handlerId ID of the receiver
         * @param msgPayload message payload (map)
         * @throws Exception
         */
        void handleEvent(GluEventBus eventBus, Object token, String handlerId, Event msgPayload) throws Exception;
    }
    /** Data structure wrapping the event payload map with type safety. */
    public static class Event implements Map<String,Object> {
        /**
         * The public fields back the Map view, which reads them live, so field changes show
         * through get, values and entrySet.
         */
        public String channel;
        public String action;
        public String sender;
        public Map<String,Object> data;

        public Event() { }

        /** @param data see <code>data</code> field */
        public Event(String channel, String action, String sender, Map<String, Object> data) {
            this.channel = channel;
            this.action = action;
            this.sender = sender;
            this.data = data;
        }

        // Map Interface

        @Override
        public int size() { return keySet().size(); }
        @Override
        public boolean isEmpty() { return size() == 0; }
        @Override
        public boolean containsKey(Object key) { return KEYS.contains(key); }
        @Override
        public boolean containsValue(Object value) { return values().contains(value); }
        @Override
        public Object get(Object key) {
            if (key == null)
                return null;

            if (key.equals(EVT_CHANNEL)) return channel;
            else if (key.equals(EVT_ACTION)) return action;
            else if (key.equals(EVT_SENDER)) return sender;
            else if (key.equals(EVT_DATA)) return data;
            else return null;
        }
        @Override
        public Object put(String key, Object value) { throw new UnsupportedOperationException(); }
        @Override
        public Object remove(Object r) { throw new UnsupportedOperationException(); }

        @Override
        public void putAll(Map<? extends String, ?> m) { throw new UnsupportedOperationException(); }
        @Override
        public void clear() { throw new UnsupportedOperationException(); }

        @Override
        public Set<String> keySet() { return KEYS; }
        /**
         * The order here matches the keySet constants, but HashSet iteration order is not
         * guaranteed to match.
         */
        @Override
        public Collection<Object> values() { return Arrays.asList(channel, action, sender, data); }
        @Override
        public Set<Map.Entry<String, Object>> entrySet() {
            Set<Map.Entry<String, Object>> ret = new HashSet<Entry<String, Object>>();
            ret.add(new AbstractMap.SimpleImmutableEntry<String, Object>(EVT_CHANNEL, channel));
            ret.add(new AbstractMap.SimpleImmutableEntry<String, Object>(EVT_ACTION, action));
            ret.add(new AbstractMap.SimpleImmutableEntry<String, Object>(EVT_SENDER, sender));
            ret.add(new AbstractMap.SimpleImmutableEntry<String, Object>(EVT_DATA, data));

            return ret;
        }
    }

    /** Global/root token of the shared event bus. */
    public static final Object GLOBAL_TOKEN;
    public static final GluEventBus DISCONNECTED, SHARED;
    /**
     * KEYS is initialized before the static block only because it is declared first. Moving it
     * below the block would leave Event.keySet null during class init.
     */
    private static final Set<String> KEYS = createKeys();

    static {
        DISCONNECTED = new DisconnectedEventBus();
        // DISCONNECTED must be assigned first, because createEventBus may return it.
        SHARED = createEventBus();
        // When the bus is disconnected, the global token is the DISCONNECTED instance itself.
        GLOBAL_TOKEN = SHARED.globalToken();
    }

    /**
     * Creates the adapter to the shared <code>ServerEventBus</code>,
     * or returns <code>DISCONNECTED</code> if it cannot be loaded.
     * Listener IDs are usually <code>@csdk.gluExample.someId</code>.
     * Channels are usually <code>#csdk.gluExample.evt</code>.
     *
     * @return adapted event bus
     */
    private static GluEventBus createEventBus() {
        // check optional eventBus dependency presence
        try {
            // The Central Services SDK is an optional dependency. If it is absent, the first touch
            // of ServerEventBus throws NoClassDefFoundError, which is caught here; other errors
            // propagate.
            IServerEventBus eventBus = ServerEventBus.getShared();
            return new RealEventBus(eventBus);
        } catch (NoClassDefFoundError err) {
            return DISCONNECTED;
        }
    }

    private static Set<String> createKeys() {
        Set<String> ret = new HashSet<String>();
        ret.add(EVT_CHANNEL);
        ret.add(EVT_ACTION);
        ret.add(EVT_SENDER);
        ret.add(EVT_DATA);

        return ret;
    }


    /** Adapter to the real ServerEventBus from the Central Services SDK */
    private static class RealEventBus extends GluEventBus {
        private final IServerEventBus mEventBus;
        public RealEventBus(IServerEventBus eventBus) { mEventBus = eventBus; }

        @Override
        public Object subscribe(Object token, String id, Collection<String> channels, final IEventHandler handler) {
            // A null handler is passed through as a null adapter rather than wrapped.
            IServerEventHandler adapter = (handler == null) ? null
                : new IServerEventHandler() {
                    @Override
                    public void handleEvent(IServerEventBus eventBus, Object token, String listenerId, Map<String, Object> msgPayload) throws Exception {
                        // A null payload from the server bus is delivered as a null Event, so
                        // handlers that read fields will throw on it.
                        Event payload = null;
                        if(msgPayload != null) {
                            payload = new Event();
                            // These casts throw ClassCastException if the sender used other value
                            // types; the exception surfaces from handleEvent.
                            payload.channel = (String) msgPayload.get(EVT_CHANNEL);
                            payload.action = (String) msgPayload.get(EVT_ACTION);
                            payload.sender = (String) msgPayload.get(EVT_SENDER);
                            payload.data = (Map<String, Object>) msgPayload.get(EVT_DATA);
                        }
                        handler.handleEvent(RealEventBus.this, token, listenerId, payload);
                    }
                };

            return mEventBus.subscribe(token, id, channels, adapter);
        }

        @Override
        public void unsubscribe(Object token) {
            mEventBus.unsubscribe(token);
        }

        @Override
        public void publish(Object sender, Event msg) {
            // Event implements Map, so it can be published directly without conversion.
            mEventBus.publish(sender, msg);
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

    /** Disconnected stub for GluEventBus */
    private static class DisconnectedEventBus extends GluEventBus {
        @Override
        public Object subscribe(Object token, String id, Collection<String> channels, IEventHandler handler) {
            if(handler != null)
                try {
                    // A disconnected bus immediately tells the handler it is "unsubscribed" on a
                    // channel no handler filters for, then returns a null token.
                    handler.handleEvent(this, token, id, new Event("#me", "unsubscribed", "@eb.disconnected", null));
                } catch (Exception e) {
                    // Handler failures are logged and swallowed, so subscribe never throws here.
                    Log.e("DisconnectedEventBus", "Failed to destroy handler", e);
                }
            return null;
        }

        @Override
        public void unsubscribe(Object token) {
        }

        @Override
        public void publish(Object sender, Event msg) {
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

    /** Provide a global/root token for EventBus registrations which must never become unregistered. */
    protected abstract Object globalToken();
    public abstract boolean isConnected();
    /**
     * Subscribes to events on the given channels.
     *
     * @param token listener token to be reused with #publish() and #unsubscribe()
     * @param id ID of the listener
     * @param channels the channels to listen on
     * @param callback the callback triggered on event receipt
     */
    public abstract Object subscribe(Object token, String id, Collection<String> channels, IEventHandler callback);
    public abstract void unsubscribe(Object token);
    /** Publishes an event. */
    public abstract void publish(Object token, Event msg);
}
