/*
 * Subscription contract that delivers intents matching the given filters to one subscriber.
 */
package csdk.gluads.util.broadcastmanager;

import android.content.IntentFilter;

public interface IBroadcastManger {
    void subscribe(ISubscriber weakSubscriber, Iterable<IntentFilter> filters);

    void unsubscribe();
}
