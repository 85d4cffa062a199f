package csdk.gluiap.eventbus;

import android.util.Log;

import csdk.glucentralservices.eventbus.IServerEventBus;
import csdk.glucentralservices.eventbus.IServerEventHandler;
import csdk.glucentralservices.eventbus.ServerEventBus;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base class for all event bus implementations.
 */
public abstract class GluEventBus {
  private static final String EVT_CHANNEL  = "channel";
  private static final String EVT_ACTION   = "action";
  private static final String EVT_SENDER   = "sender";
  private static final String EVT_DATA     = "data";

  /**
   * Built before SHARED and GLOBAL_TOKEN because static fields initialise in textual order and
   * Event relies on KEYS.
   */
  private static final Set<String> KEYS = createKeys();
  /**
   * Must be initialised before SHARED, since createEventBus may return it.
   */
  public static final GluEventBus DISCONNECTED = new DisconnectedEventBus();
  public static final GluEventBus SHARED = createEventBus();

  /**
   * Read from SHARED, which is why SHARED has to be set first.
   */
  public static final Object GLOBAL_TOKEN = SHARED.globalToken();

  private static GluEventBus createEventBus() {
    try {
      // NoClassDefFoundError is caught here when the server event bus library is not on the
      // classpath.
      final IServerEventBus serverBus = ServerEventBus.getShared();
      return new RealEventBus(serverBus);
    } catch (final NoClassDefFoundError ex) {
      // the server event bus isn't available. use the disconnected eventbus
      return DISCONNECTED;
    }
  }

  private static Set<String> createKeys() {
    final Set<String> keys = new HashSet<String>();
    keys.add(EVT_CHANNEL);
    keys.add(EVT_ACTION);
    keys.add(EVT_SENDER);
    keys.add(EVT_DATA);
    return keys;
  }

  /**
   * A simple class representing the structure of an event.
   */
  public static class Event implements Map<String, Object> {
    public String channel;
    public String action;
    public String sender;
    public Map<String, Object> data;

    public Event() {
    }

    public Event(final String channel, final String action, final String sender,
                 final Map<String, Object> data) {
      this.channel = channel;
      this.action = action;
      this.sender = sender;
      this.data = data;
    }

    /**
     * Returns the number of elements in this Map.
     *
     * @return the number of elements in this Map.
     */
    public int size() {
      // Always four, even when every field is null, so isEmpty never returns true.
      return keySet().size();
    }

    /**
     * Gets whether or not this Map is empty. A Map is considered empty if it has no key-value pairs.
     *
     * @return true if this Map is empty, false otherwise.
     */
    public boolean isEmpty() {
      return size() == 0;
    }

    /**
     * Gets whether or not this Map has the passed in key.
     *
     * @param key the key to look for.
     * @return whether or not this Map has the passed in key.
     */
    public boolean containsKey(final Object key) {
      // True for any of the four keys even when the field is null.
      return KEYS.contains(key);
    }

    /**
     * Gets whether or not this Map has the passed in value.
     *
     * @param value the value to look for.
     * @return true if the value is in this Map, false otherwise.
     */
    public boolean containsValue(final Object value) {
      return values().contains(value);
    }

    /**
     * Gets the value corresponding to the key if it is present in this Map.
     *
     * @return the value corresponding to the key if it is present in <tt>this</tt> Map.
     */
    public Object get(final Object key) {
      if (key == null) {
        return null;
      } else if (key.equals(EVT_CHANNEL)) {
        return channel;
      } else if (key.equals(EVT_ACTION)) {
        return action;
      } else if (key.equals(EVT_SENDER)) {
        return sender;
      } else if (key.equals(EVT_DATA)) {
        return data;
      } else {
        return null;
      }
    }

    /**
     * Not supported for the event bus. This is immutable.
     *
     * @throws UnsupportedOperationException always.
     */
    public Object put(final String key, final Object value) {
      throw new UnsupportedOperationException();
    }

    /**
     * Not supported for the event bus. This is immutable.
     *
     * @throws UnsupportedOperationException always.
     */
    public Object remove(final Object key) {
      throw new UnsupportedOperationException();
    }

    /**
     * Not supported for the event bus. This is immutable.
     *
     * @throws UnsupportedOperationException always.
     */
    public void putAll(final Map<? extends String, ?> map) {
      throw new UnsupportedOperationException();
    }

    /**
     * Not supported for the event bus. This is immutable.
     *
     * @throws UnsupportedOperationException always.
     */
    public void clear() {
      throw new UnsupportedOperationException();
    }

    /**
     * Returns the fixed set of keys every event has.
     *
     * @return a set view of the keys contained in this event.
     */
    public Set<String> keySet() {
      return KEYS;
    }

    /**
     * Returns a snapshot of the values contained in this event.
     *
     * @return the values contained in this map.
     */
    public Collection<Object> values() {
      // A new fixed-size list built from the current fields on each call; later field changes are
      // not reflected in it.
      final List<Object> l = Arrays.asList(channel, action, sender, (Object) data);
      return l;
    }

    /**
     * Returns a collection view of the key to value pairings in the event.
     *
     * @return a collection view of the {@link Entry} in this event.
     */
    public Set<java.util.Map.Entry<String, Object>> entrySet() {
      // Entries are immutable snapshots; writing through them throws.
      final Set<Entry<String, Object>> entries = new HashSet<Entry<String, Object>>();
      entries.add(new AbstractMap.SimpleImmutableEntry<String, Object>(EVT_CHANNEL, channel));
      entries.add(new AbstractMap.SimpleImmutableEntry<String, Object>(EVT_ACTION, action));
      entries.add(new AbstractMap.SimpleImmutableEntry<String, Object>(EVT_SENDER, sender));
      entries.add(new AbstractMap.SimpleImmutableEntry<String, Object>(EVT_DATA, data));

      return entries;
    }
  }

  /**
   * A generic interface for receiving events that pass through the event bus.
   */
  public interface IEventHandler {
    void handleEvent(final GluEventBus bus, final Object owner, final String subscriberId,
                     final Event event) throws Exception;
  }

  /**
   * Registers the passed in event handler to receive events for all channels listed in the passed in
   * collection.
   *
   * @param owner      the object that is receiving the events.
   * @param id         the id value to use for the owner.
   * @param channels   the list of all channels to receive events from.
   * @param handler    the event handler to pass each event to when received.
   * @return a token identifying the subscription.
   */
  public abstract Object subscribe(final Object owner, final String id,
                                   final Collection<String> channels, final IEventHandler handler);

  /**
   * Unregisters the event handler for the given token.
   */
  public abstract void unsubscribe(final Object token);

  /**
   * Publishes an event to all subscribers.
   */
  public abstract void publish(final Object owner, final Event evt);

  /**
   * Returns the token which represents "all" recipients for any event published through <tt>GluEventBus</tt>.
   *
   * @return the object that represents all subscribers.
   */
  protected abstract Object globalToken();

  public abstract boolean isConnected();

  private static class RealEventBus extends GluEventBus {
    private final IServerEventBus mEventBus;

    public RealEventBus(final IServerEventBus eventBus) {
      this.mEventBus = eventBus;
    }

    public Object subscribe(final Object owner, final String id,
                            final Collection<String> channels, final IEventHandler handler) {
      // A null handler is passed through as a null server handler.
      final IServerEventHandler serverHandler = (handler == null) ? null : new IServerEventHandler() {
        public void handleEvent(final IServerEventBus bus, final Object owner, final String subscriberId,
                                final Map<String, Object> map) throws Exception {
          final Event evt;
          // A null map from the server bus is forwarded as a null event.
          if (map != null) {
            evt = new Event();
            evt.channel = (String) map.get(EVT_CHANNEL);
            evt.action = (String) map.get(EVT_ACTION);
            evt.sender = (String) map.get(EVT_SENDER);
            // Unchecked cast; a non-map "data" value throws ClassCastException here.
            evt.data = (Map<String, Object>) map.get(EVT_DATA);
          } else {
            evt = null;
          }

          handler.handleEvent(RealEventBus.this, owner, subscriberId, evt);
        }
      };

      return this.mEventBus.subscribe(owner, id, channels, serverHandler);
    }

    public void unsubscribe(final Object token) {
      mEventBus.unsubscribe(token);
    }

    public void publish(final Object owner, final Event evt) {
      // The event is passed on as a Map, which is why Event implements Map.
      mEventBus.publish(owner, evt);
    }

    protected Object globalToken() {
      return this.mEventBus.globalToken();
    }

    public boolean isConnected() {
      return true;
    }
  }

  private static class DisconnectedEventBus extends GluEventBus {
    public Object subscribe(final Object owner, final String id,
                            final Collection<String> channels, final IEventHandler handler) {
      // this bus never delivers events, so tell the handler right away that it is unsubscribed.
      if (handler != null) {
        try {
          handler.handleEvent(this, owner, id, new Event("#me", "unsubscribed", "@eb.disconnected", null));
        } catch (final Exception ex) {
          Log.e("DisconnectedEventBus", "Failed to destroy handler", ex);
        }
      }

      // Callers get a null token and pass it back to unsubscribe and publish, which do nothing on
      // this bus.
      return null;
    }

    @Override
    protected Object globalToken() {
      // the disconnected event bus uses itself as its global token.
      return this;
    }

    public boolean isConnected() {
      return false;
    }

    public void unsubscribe(final Object token) { }

    public void publish(final Object owner, final Event evt) { }
  }
}
