package csdk.glucentralservices.eventbus;

/**
 * Server event bus event handler data. It is friendly with the native code.
 */
class EventHandlerData {
	public final IServerEventBus eventBus;
	public final IServerEventHandler handler;

	public EventHandlerData(IServerEventBus eventBus,
			IServerEventHandler handler) {
		this.eventBus = eventBus;
		this.handler = handler;
	}
}
