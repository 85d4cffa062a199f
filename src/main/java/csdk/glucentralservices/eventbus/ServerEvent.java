/*
 * Answers every Map query from four final fields set in the constructor instead of a backing map.
 * get matches the key against the four names. containsKey and keySet use the one shared
 * unmodifiable KEYS set. values and entrySet build new collections on each call. Every mutating
 * method throws UnsupportedOperationException. The data map is kept as the reference that was
 * passed in.
 */
package csdk.glucentralservices.eventbus;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Read-only Map view over the four fields of an event that native code delivers: the keys
 * channel, action, sender and data are always present, so size() is always 4.
 */
class ServerEvent implements Map<String, Object> {
	private static final Set<String> KEYS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("channel", "action", "sender", "data")));

	private final String mChannel, mAction, mSender;
	private final Map<String, Object> mData;

	public ServerEvent(String channel, String action, String sender, Map<String, Object> data) {
		mChannel = channel;
		mAction = action;
		mSender = sender;
		mData = data;
	}

	@Override
	public int size() {
		return KEYS.size();
	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	@Override
	public boolean containsKey(Object key) {
		// Only the key name is checked, so a key whose field is null still gives true.
		return KEYS.contains(key);
	}

	@Override
	public boolean containsValue(Object value) {
		// Goes through values(), so a null argument matches whenever any of the four fields is
		// null.
		return values().contains(value);
	}

	@Override
	public Object get(Object key) {
		if ("channel".equals(key)) {
			return mChannel;
		} else if ("action".equals(key)) {
			return mAction;
		} else if ("sender".equals(key)) {
			return mSender;
		} else if ("data".equals(key)) {
			return mData;
		}
		// Any other key, null included, gives null, just as a known key whose field is null does.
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
		// Order is channel, action, sender, data. Arrays.asList gives a fixed-size list, so adding
		// to it throws.
		return Arrays.asList(new Object[]{mChannel, mAction, mSender, mData});
	}

	@Override
	public Set<Entry<String, Object>> entrySet() {
		// A new set is built on each call from immutable entries, so setValue throws and changes
		// to the set never reach this event.
		Set<Entry<String, Object>> entries = new HashSet<>();
		for (String key : KEYS) {
			entries.add(new AbstractMap.SimpleImmutableEntry<>(key, get(key)));
		}
		return entries;
	}
}
