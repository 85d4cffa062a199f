/*
 * Bridges the Java bus interface to a native event bus held as a long handle. The single shared
 * instance loads the native library, then caches the native bus, the native handle of the static
 * handleEvent callback and the global token. Subscriptions pass an EventHandlerData to native
 * code, which calls handleEvent back. That method parses the JSON payload into a ServerEvent, runs
 * the Java handler and reports failures to native code through publishError along with a result
 * code. Tokens cross the boundary as Long objects unwrapped to native longs.
 */
package csdk.glucentralservices.eventbus;

import android.text.TextUtils;

import java.util.Collection;
import java.util.Map;

import org.json.JSONException;

public class ServerEventBus implements IServerEventBus {
	/**
	 * Result codes handleEvent returns to native code: success, a payload that failed JSON
	 * parsing, and any other failure.
	 */
	private final static int RES_OK = 0;
	private final static int RES_BAD_JSON_DATA = 2;	
	private final static int RES_ERROR = 3;

	/**
	 * Built during class initialization, so the native library load happens before any bus method
	 * can run.
	 */
	private static final ServerEventBus SHARED = createShared();

	private final long mEventBus, mMIDHandleEvent;
	private final Object mGlobalToken;

	public static IServerEventBus getShared() {
		return SHARED;
	}
 
	/**
	 * The callback handle and global token are looked up once here and cached in final fields for
	 * the instance's life.
	 */
	private ServerEventBus(long eventBus) {
		mEventBus = eventBus;
		mMIDHandleEvent = getMIDHandleEvent();
		mGlobalToken = tokenFromNativeToken(globalToken(eventBus));
	}

	@Override
	public Object globalToken() {
		return mGlobalToken;
	}

	@Override
	public Object subscribe(Object parentToken, String eventName, Collection<String> channels, IServerEventHandler handler) {
		// A null collection reaches native code as a null array, not an empty one.
		String[] channelsArray = null; 
		if (channels != null) {
			channelsArray = new String[channels.size()];
			channels.toArray(channelsArray);
		}
		// Pairs the handler with this bus so the native callback can hand both back to
		// handleEvent.
		EventHandlerData eventHandlerData = new EventHandlerData(this, handler);
		return tokenFromNativeToken(subscribe(mEventBus, nativeTokenFromToken(parentToken), mMIDHandleEvent, eventName, channelsArray, eventHandlerData));
	}
	
	@Override
	public void unsubscribe(Object parentToken) {
		unsubscribe(mEventBus, nativeTokenFromToken(parentToken));
	}
	
	@Override
	public void publish(Object parentToken, Map<String, Object> data) {
		// A null map publishes with all four fields null.
		String channel = null, action = null, sender = null, eventData = null;
		if (data != null) {
			try {
				channel = (String)data.get("channel");
				action = (String)data.get("action");
				sender = (String)data.get("sender");
				@SuppressWarnings("unchecked")
				Map<String, Object> eventDataMap = (Map<String, Object>)data.get("data");
				if (eventDataMap != null) {
					// The nested map is serialized to a JSON string; a wrong type in any field,
					// such as a non-String channel, throws ClassCastException and is reported as
					// an error instead of being published.
					eventData = CollectionUtil.toJSON(eventDataMap);
				}
			} catch (Exception e) {
				// Fields read before the failure are passed along, and the data argument is null.
				publishError(mEventBus, nativeTokenFromToken(parentToken), null, e, channel, action, sender, null);
				return;
			}
		}
		publish(mEventBus, nativeTokenFromToken(parentToken), channel, action, sender, eventData);
	}

	private static ServerEventBus createShared() {
		try {
			// A load failure is ignored here, so a missing library first shows up when shared() is
			// called.
			System.loadLibrary("glucentralservices");
		} catch( UnsatisfiedLinkError error ) {

		}
		return new ServerEventBus(shared());
	}

	private static Object tokenFromNativeToken(long token) {
		// Boxes the native long so callers treat tokens as opaque Objects; nativeTokenFromToken
		// reverses it.
		return (Object)(Long)token;
	}

    private static long nativeTokenFromToken(Object token) {
        // A null token maps to 0, and a non-Long token throws ClassCastException.
        return token != null ? (Long)token : 0;
    }

	// Invoked from native code.
	private static int handleEvent(long eventBus, long parent, String eventName_, String channel_, String action_, String sender_, String data_, EventHandlerData eventHandlerData) {
		// Catches whatever doHandleEvent throws itself and reports it with type "critical" before
		// returning RES_ERROR.
		try {
			return doHandleEvent(eventBus, parent, eventName_, channel_, action_, sender_, data_, eventHandlerData);
		} catch (Exception e) {
			publishError(eventBus, parent, eventName_, "critical", e.getMessage(), channel_, action_, sender_, data_);
			return RES_ERROR;
		} 
	}

	private static int doHandleEvent(long eventBus, long parent, String eventName_, String channel_, String action_, String sender_, String data_, EventHandlerData eventHandlerData) throws Exception {
		@SuppressWarnings("unchecked")
		Map<String, Object> data = null; 
		// Null or empty data leaves the map null; invalid JSON returns RES_BAD_JSON_DATA without
		// calling the handler or publishing an error.
		if (!TextUtils.isEmpty(data_)) {
			try {
				data = (Map<String, Object>)CollectionUtil.parseJSON(data_);
			} catch (JSONException e) {
				return RES_BAD_JSON_DATA; 
			}
		}
		// The event wraps the routing fields and the parsed data, and it is handed to the handler
		// as its data map.
		ServerEvent event = new ServerEvent(channel_, action_, sender_, data); 
		try {
			// The handler receives the bus stored at subscription time and the parent token boxed
			// back into a Long.
			eventHandlerData.handler.handleEvent(eventHandlerData.eventBus, tokenFromNativeToken(parent), eventName_, event);
		} catch (Exception e){
			// Handler exceptions are published with the raw JSON string rather than the parsed
			// map.
			publishError(eventBus, parent, eventName_, e, channel_, action_, sender_, data_);
			return RES_ERROR;
		}
		return RES_OK;
	}

	private static void publishError(long eventBus, long parentNativeToken, String eventName, Throwable t, String channel, String action, String sender, String data) {
		// Uses the throwable's class name as the error type.
		publishError(eventBus, parentNativeToken, eventName, t.getClass().getName(), t.getMessage(), channel, action, sender, data);
	}

	private static native void publish(long eventBus, long parent, String channel, String action, String sender, String data);
	private static native long subscribe(long eventBus, long parent, long mIDHandleEvent, String eventName, String[] channels, EventHandlerData eventHandlerData);
	private static native long shared();
	private static native long globalToken(long eventBus);
	private static native long getMIDHandleEvent();
	private static native void unsubscribe(long eventBus, long token);
	private static native void publishError(long eventBus, long parent, String eventName, String type, String message, String channel, String action, String sender, String dataJSON);
}
