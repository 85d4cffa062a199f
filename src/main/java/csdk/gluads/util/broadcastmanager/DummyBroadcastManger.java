/*
 * No-op IBroadcastManger, shared through INSTANCE: subscribing registers nothing and delivers no
 * broadcasts, and unsubscribing does nothing.
 */
package csdk.gluads.util.broadcastmanager;

import android.content.IntentFilter;

public class DummyBroadcastManger implements IBroadcastManger {
    public static final IBroadcastManger INSTANCE = new DummyBroadcastManger();

    @Override
    public void subscribe(ISubscriber weakSubscriber, Iterable<IntentFilter> filters) {

    }

    @Override
    public void unsubscribe() {

    }
}
