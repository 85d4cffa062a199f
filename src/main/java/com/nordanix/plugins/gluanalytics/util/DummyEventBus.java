/*
 * Null-object EventBus whose publish, subscribe and unsubscribe do nothing, used where a bus is
 * required but no delivery is wanted.
 */
package com.nordanix.plugins.gluanalytics.util;

import android.content.Intent;
import android.content.IntentFilter;

import java.util.UUID;

/**
 * An event bus that drops everything.
 */
public class DummyEventBus implements EventBus {
    public static final DummyEventBus INSTANCE = new DummyEventBus();

    /**
     * The private constructor keeps INSTANCE the only instance.
     */
    private DummyEventBus() {
    }

    @Override
    public void publish(Intent event) {
    }

    @Override
    public void subscribe(UUID subscriberId, Subscriber subscriber, Iterable<IntentFilter> actions) {
    }

    @Override
    public void unsubscribe(UUID subscriberId) {
    }
}
