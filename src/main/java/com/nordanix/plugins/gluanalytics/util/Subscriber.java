package com.nordanix.plugins.gluanalytics.util;

import android.content.Intent;

/**
 * An event subscriber, which is called when an event has arrived.
 */
public interface Subscriber {

    /**
     * A callback to subscriber. The subscriber also receives the bus that
     * delivered the event.
     */
    void onReceive(EventBus bus, Intent intent);
}
