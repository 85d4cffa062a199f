/*
 * Callback that receives each delivered intent together with the manager that delivered it.
 */
package csdk.gluads.util.broadcastmanager;

import android.content.Intent;

public interface ISubscriber {
    void onReceive(IBroadcastManger broadcastManager, Intent intent);
}
