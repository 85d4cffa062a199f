/*
 * Checks the shared ServerEventBus: a published event reaches only the subscribers of its channel,
 * with the whole event map as the handler's data, and a handler's failure is published as an error
 * event on #error. Each test subscribes with the global token and unsubscribes in finally, because
 * the bus instance is shared between tests.
 */
package csdk.glucentralservices.eventbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerEventBusTest {
    /**
     * getShared returns one bus for all tests, so a subscription left behind would receive later
     * tests' events.
     */
    private final IServerEventBus bus = ServerEventBus.getShared();

    /**
     * Builds the event map that publish takes: channel, action, sender and a data payload that may
     * be null.
     */
    private static Map<String, Object> event(String channel, String action, Map<String, Object> data) {
        Map<String, Object> event = new HashMap<>();
        event.put("channel", channel);
        event.put("action", action);
        event.put("sender", "test");
        event.put("data", data);
        return event;
    }

    @Test
    public void publishedEventReachesMatchingSubscribersOnly() {
        final List<Map<String, Object>> received = new ArrayList<>();
        final List<Object> tokens = new ArrayList<>();
        // The handler gets the subscription token and the whole event; both are recorded.
        IServerEventHandler recorder = (eventBus, token, eventName, data) -> {
            received.add(data);
            tokens.add(token);
        };
        Object token = bus.subscribe(bus.globalToken(), "receiver", Arrays.asList("#test.chan"), recorder);
        Object other = bus.subscribe(bus.globalToken(), "other", Arrays.asList("#test.other"), recorder);
        try {
            Map<String, Object> data = new HashMap<>();
            data.put("n", 42);
            data.put("list", Arrays.asList("a", "b"));
            bus.publish(bus.globalToken(), event("#test.chan", "hello", data));

            assertEquals(1, received.size());
            Map<String, Object> got = received.get(0);
            assertEquals("#test.chan", got.get("channel"));
            assertEquals("hello", got.get("action"));
            assertEquals("test", got.get("sender"));
            @SuppressWarnings("unchecked")
            Map<String, Object> gotData = (Map<String, Object>) got.get("data");
            // The int 42 arrives as 42L, so the handler receives converted data and not the map
            // that was published.
            assertEquals(42L, gotData.get("n"));
            assertEquals(Arrays.asList("a", "b"), gotData.get("list"));
            assertEquals(token, tokens.get(0));

            // After unsubscribing, the same channel no longer reaches the recorder.
            bus.unsubscribe(token);
            bus.publish(bus.globalToken(), event("#test.chan", "again", null));
            assertEquals(1, received.size());
        } finally {
            // Unsubscribing again here also covers an early assertion failure; in the normal path
            // the token is unsubscribed twice.
            bus.unsubscribe(token);
            bus.unsubscribe(other);
        }
    }

    @Test
    public void throwingHandlerGetsItsErrorPublished() {
        final List<Map<String, Object>> errors = new ArrayList<>();
        Object failing = bus.subscribe(bus.globalToken(), "failing", Collections.singletonList("#test.fail"),
                (eventBus, token, eventName, data) -> {
                    throw new IllegalStateException("boom");
                });
        Object watcher = bus.subscribe(bus.globalToken(), "watcher", Collections.singletonList("#error"),
                (eventBus, token, eventName, data) -> errors.add(data));
        try {
            bus.publish(bus.globalToken(), event("#test.fail", "go", null));

            // The error event's data holds the listener name, the exception type and message, and
            // the failed action and its data.
            assertEquals(1, errors.size());
            @SuppressWarnings("unchecked")
            Map<String, Object> error = (Map<String, Object>) errors.get(0).get("data");
            assertEquals("failing", error.get("listener"));
            assertEquals(IllegalStateException.class.getName(), error.get("type"));
            assertEquals("boom", error.get("message"));
            assertEquals("go", error.get("action"));
            assertNull(error.get("data"));

            // data that is not a map is an error too
            Map<String, Object> bad = event("#test.fail", "x", null);
            // A data value that is not a map is reported the same way, as a ClassCastException.
            bad.put("data", "not a map");
            bus.publish(bus.globalToken(), bad);
            assertEquals(2, errors.size());
            @SuppressWarnings("unchecked")
            Map<String, Object> badError = (Map<String, Object>) errors.get(1).get("data");
            assertEquals(ClassCastException.class.getName(), badError.get("type"));
        } finally {
            bus.unsubscribe(failing);
            bus.unsubscribe(watcher);
        }
    }
}
