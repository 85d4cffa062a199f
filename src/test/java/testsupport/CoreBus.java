package testsupport;

import csdk.glucentralservices.eventbus.IServerEventBus;
import csdk.glucentralservices.eventbus.ServerEventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The native core's side of the shared bus in a test: keeps what a plug-in publishes on the given
 * channels and sends events to it. Stop it with stop().
 */
public final class CoreBus {
    private static final IServerEventBus BUS = ServerEventBus.getShared();

    private final List<Map<String, Object>> mPublished = Collections.synchronizedList(new ArrayList<Map<String, Object>>());
    private final Object mToken;

    public CoreBus(String... channels) {
        mToken = BUS.subscribe(BUS.globalToken(), "core", Arrays.asList(channels),
                (bus, token, name, data) -> mPublished.add(data));
    }

    public void send(String channel, String action, Map<String, Object> data) {
        Map<String, Object> event = new HashMap<>();
        event.put("channel", channel);
        event.put("action", action);
        event.put("data", data);
        BUS.publish(BUS.globalToken(), event);
    }

    /** The data of every event published with the action, oldest first. */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> published(String action) {
        List<Map<String, Object>> found = new ArrayList<>();
        synchronized (mPublished) {
            for (Map<String, Object> event : mPublished) {
                if (action.equals(event.get("action"))) {
                    found.add((Map<String, Object>) event.get("data"));
                }
            }
        }
        return found;
    }

    public void stop() {
        BUS.unsubscribe(mToken);
    }
}
