/*
 * Process-wide string key-value store created lazily with double-checked locking, with all reads
 * and writes going through static get and set. Most keys are stored as given, but set never stores
 * the reserved keys "*init" and "*destroy". Instead it routes their value, a plugin name, to a
 * handler that marks that plugin initialized or not. Only names in a fixed list are accepted, and
 * when no initialized plugin remains after a destroy the whole store is cleared. A read-write lock
 * lets gets run concurrently while each set, including handler work, runs exclusively.
 */
package csdk.glucentralservices.kvstore;

import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class StringStore {

    private interface SetStringHandler {
        void process(String value);
    }

    /**
     * Volatile so the unsynchronized first check in Instance sees a fully constructed store.
     */
    private static volatile StringStore sInstance = null;

    private HashMap<String, String> mStore = new HashMap<String, String>();
    /**
     * Plugins currently initialized; while this set is non-empty, a destroy keeps stored values.
     */
    private HashSet<String> mInitializedPlugins = new HashSet<String>();
    private ReadWriteLock mLock = new ReentrantReadWriteLock();
    private final HashSet<String> mPluginNames = new HashSet<String>() {
        {
            add("flexionalternatestore");
            add("gluads");
            add("gluanalytics");
            add("gluapptracking");
            add("glucentralservices");
            add("gluiap");
            add("glumarketing");
            add("glucustomersupport");
            add("starlightmetrics");
        }
    };
    private final HashMap<String, SetStringHandler> mHandlers = new HashMap<String, SetStringHandler>() {
        {
            put("*init", new SetStringHandler() {
                @Override
                public void process(String value) {
                    // Unknown names and repeated inits are logged and ignored, so init is
                    // idempotent.
                    if (!mPluginNames.contains(value)) {
                        Log.d("SS", "Unsupported plugin: " + value);
                        return;
                    }
                    if (mInitializedPlugins.contains(value)) {
                        Log.d("SS", value + " is already initialized");
                        return;
                    }
                    mInitializedPlugins.add(value);
                }
            });
            put("*destroy", new SetStringHandler() {
                @Override
                public void process(String value) {
                    if(!mPluginNames.contains(value)) {
                        Log.d("SS", "Unsupported plugin: " + value);
                        return;
                    }
                    if(!mInitializedPlugins.contains(value)) {
                        Log.d("SS", value + " has not been initialized");
                    } else {
                        mInitializedPlugins.remove(value);
                    }

                    // Runs even when the named plugin was not initialized, so a destroy with
                    // nothing initialized still clears the store. Example: init a, init b, destroy
                    // a keeps values; destroy b clears them.
                    if (mInitializedPlugins.size() == 0) {
                        Log.d("SS", "clear");
                        mStore.clear();
                    }
                }
            });
        }
    };

    private static StringStore Instance() {
        if (StringStore.sInstance == null) {
            synchronized (StringStore.class) {
                if (StringStore.sInstance == null) {
                    StringStore.sInstance = new StringStore();
                }
            }
        }
        return StringStore.sInstance;
    }

    private StringStore() {}

    private String getValue(String key) {
        mLock.readLock().lock();
        // A missing key yields null; the reserved keys always read null because set never stores
        // them.
        String value = mStore.get(key);
        mLock.readLock().unlock();
        return value;
    }

    private void setKeyValue(String key, String value) {
        mLock.writeLock().lock();
        // The lookup and the handler both run under the write lock because handlers change the
        // plugin set and the store.
        SetStringHandler h = mHandlers.get(key);
        if (h == null) {
            mStore.put(key, value);
        } else {
            h.process(value);
        }
        mLock.writeLock().unlock();
    }

    public static String get(String key) {
        return StringStore.Instance().getValue(key);
    }

    public static void set(String key, String value) {
        StringStore.Instance().setKeyValue(key, value);
    }
}
