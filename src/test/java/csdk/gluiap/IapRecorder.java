/*
 * Lets the purchase tests wait on asynchronous plug-in work. The constructor clears the plug-in's
 * database singleton by reflection before subscribing, so each test starts with an empty database.
 * Each await polls a condition while idling the Robolectric main looper. Listener events are
 * removed when matched, so each is consumed once, but bus lines stay. stop must be called to drop
 * the subscription after a test.
 */
package csdk.gluiap;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import csdk.glucentralservices.eventbus.IServerEventBus;
import csdk.glucentralservices.eventbus.ServerEventBus;
import csdk.gluiap.util.JsonUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.HashMap;
import java.util.function.Predicate;

/**
 * Test helper: records the plug-in's events and the bus events on "#csdk.gluIAP.evt" and
 * "#sdk.evt" (as "channel action data"), answers the plug-in's config request with the remote
 * config as the native core would, and waits for events while running the main looper.
 */
public class IapRecorder implements IInAppPurchaseListener {
    /**
     * Synchronized lists because callbacks may add entries while the test thread scans them. Scans
     * also lock the list, since iterating a synchronized list is not itself synchronized.
     */
    public final List<Object> events = Collections.synchronizedList(new ArrayList<>());
    public final List<String> bus = Collections.synchronizedList(new ArrayList<>());
    private final IServerEventBus mBus = ServerEventBus.getShared();
    /**
     * Kept for stop(); without unsubscribing, this subscription and its config replies would
     * outlive the test.
     */
    private final Object mToken;

    public IapRecorder(final String remoteConfig) throws Exception {
        // each test is a fresh install: the plug-in's database singleton would keep the first
        // test's database, with what earlier tests left pending
        java.lang.reflect.Field db = Class.forName("csdk.gluiap.util.SqlHelper$DatabaseHelper").getDeclaredField("mInstance");
        db.setAccessible(true);
        db.set(null, null);
        mToken = mBus.subscribe(mBus.globalToken(), "recorder", java.util.Arrays.asList("#csdk.gluIAP.evt", "#sdk.evt"),
                (b, token, name, data) -> {
                    bus.add(data.get("channel") + " " + data.get("action") + " " + data.get("data"));
                    // Answered from inside the subscriber, so the plug-in receives the remote
                    // config without waiting out its configUpdate timeout.
                    if ("configRequested".equals(data.get("action"))) {
                        Map<String, Object> reply = new HashMap<>();
                        reply.put("jsonConfig", remoteConfig);
                        reply.put("source", "remote");
                        Map<String, Object> event = new HashMap<>();
                        event.put("channel", "#csdk.gluIAP");
                        event.put("action", "reconfigure");
                        event.put("data", reply);
                        // The reply goes to "#csdk.gluIAP", a channel this subscriber does not
                        // hear, so the recorder does not record its own message.
                        mBus.publish(mBus.globalToken(), event);
                    }
                });
    }

    public void stop() {
        mBus.unsubscribe(mToken);
    }

    /** Waits until a matching event of the given kind is recorded, and takes it. */
    public <T> T await(Class<T> kind, Predicate<T> match) {
        // A one-element array lets the lambda hand the match back out.
        Object[] found = new Object[1];
        awaitCondition(() -> {
            synchronized (events) {
                for (Object e : events) {
                    if (kind.isInstance(e) && match.test(kind.cast(e))) {
                        // Removing the match lets a later await of the same kind find the next
                        // event, such as the second purchaseFailed. Returning right away keeps the
                        // loop from going on over the changed list.
                        events.remove(e);
                        found[0] = e;
                        return true;
                    }
                }
            }
            return false;
        });
        return kind.cast(found[0]);
    }

    public <T> T await(Class<T> kind) {
        return await(kind, e -> true);
    }

    public PurchaseEvent awaitPurchase(String state) {
        return await(PurchaseEvent.class, e -> state.equals(e.transactionState));
    }

    /** Waits for a bus event whose line contains the text. */
    public String awaitBus(String text) {
        String[] found = new String[1];
        awaitCondition(() -> {
            synchronized (bus) {
                // Bus lines are never removed, so awaiting the same text twice returns the same
                // first matching line.
                for (String line : bus) {
                    if (line.contains(text)) {
                        found[0] = line;
                        return true;
                    }
                }
            }
            return false;
        });
        return found[0];
    }

    public void awaitCondition(java.util.function.BooleanSupplier condition) {
        // A 15-second wall-clock deadline; on expiry, fail prints every recorded event and bus
        // line.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out; events " + events + " / bus " + bus);
            }
            // Idling runs callbacks posted to the main looper, which otherwise stay queued under
            // Robolectric. The 20 ms sleep gives background work time between checks.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt is turned into an unchecked exception, which fails the test.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Uses the JsonUtil from the plug-in's util package.
     */
    public static Map<String, Object> config(String json) throws Exception {
        return JsonUtil.parseJsonObject(json);
    }

    @Override
    public void onPurchaseEvent(PurchaseEvent event) {
        events.add(event);
    }

    @Override
    public void onQueryEvent(QueryEvent event) {
        events.add(event);
    }

    @Override
    public void onQuerySubscriptionsEvent(QuerySubscriptionsEvent event) {
        events.add(event);
    }

    @Override
    public void onQuerySubscriptionAwardsEvent(QuerySubscriptionAwardsEvent event) {
        events.add(event);
    }

    @Override
    public void onQueryNotificationsEvent(QueryNotificationsEvent event) {
        events.add(event);
    }

    @Override
    public void run(String caller, String command, Object... params) {
        // Commands are recorded as "caller command" strings; their params are not kept.
        events.add(caller + " " + command);
    }
}
