/*
 * Token-based event bus contract: subscribing under a parent token yields a token that unsubscribe
 * later releases.
 */
package csdk.glucentralservices.eventbus;

import java.util.Collection;
import java.util.Map;

public interface IServerEventBus {
	Object globalToken();
	Object subscribe(Object token, String eventName, Collection<String> channels, IServerEventHandler handler);
	void unsubscribe(Object token);
	void publish(Object parentToken, Map<String, Object> data);
}
