/*
 * Callback a bus invokes with the subscription token, event name and event data.
 */
package csdk.glucentralservices.eventbus;

import java.util.Map;

public interface IServerEventHandler {
	void handleEvent(IServerEventBus eventBus, Object token, String eventName, Map<String, Object> data) throws Exception;
}
