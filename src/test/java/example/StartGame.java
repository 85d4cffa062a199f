package example;

import csdk.glucentralservices.eventbus.IServerEventBus;
import csdk.glucentralservices.eventbus.ServerEventBus;
import csdk.glucentralservices.kvstore.StringStore;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (mvn -q -Pstart test): Android launches the game under Robolectric, then this example
 * does the engine's part: it creates the plug-ins with a config, answers the bus's config requests
 * as the native core would, calls each job with real input and prints the events that come back.
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {
    /** Every event on the shared bus, printed as it passes. */
    static final IServerEventBus BUS = ServerEventBus.getShared();

    static Map<String, Object> event(String channel, String action, Map<String, Object> data) {
        Map<String, Object> event = new HashMap<>();
        event.put("channel", channel);
        event.put("action", action);
        event.put("sender", "game");
        event.put("data", data);
        return event;
    }

    @Test
    public void start() throws Exception {
        BUS.subscribe(BUS.globalToken(), "game", null,
                (bus, token, name, data) -> System.out.println("bus> " + data.get("channel") + " " + data.get("action") + " " + data.get("data")));
        centralServices();
    }

    private void centralServices() {
        StringStore.set("*init", "glucentralservices");
        StringStore.set("AnalyticsID", "player-1");
        System.out.println("StringStore AnalyticsID = " + StringStore.get("AnalyticsID"));
        Map<String, Object> data = new HashMap<>();
        data.put("hello", "world");
        BUS.publish(BUS.globalToken(), event("#game", "started", data));
    }
}
