/*
 * Contract for publishing Intent events and for subscribing handlers by UUID, removable by that
 * UUID.
 */
package com.nordanix.plugins.gluanalytics.util;

import android.content.Intent;
import android.content.IntentFilter;

import java.util.UUID;

public interface EventBus {

    void publish(Intent event);

    void subscribe(UUID subscriberId, Subscriber subscriber, Iterable<IntentFilter> actions);

    void unsubscribe(UUID subscriberId);
}
