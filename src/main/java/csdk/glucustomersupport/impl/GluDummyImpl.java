/*
 * Provides an IGluCustomerSupport whose every method, from init through setListener, returns at
 * once and ignores its arguments. Code holding this object can make the same calls as with a
 * working backend, with no effect, no listener callbacks and no analytics events.
 */
package csdk.glucustomersupport.impl;

import csdk.glucustomersupport.IGluCustomerSupport;
import csdk.glucustomersupport.IGluCustomerSupportListener;
import csdk.glucustomersupport.eventbus.GluEventHandler;

import java.util.List;
import java.util.Map;

// The dummy implementation that just does nothing.
public class GluDummyImpl implements IGluCustomerSupport {
	/**
	 * Takes no configuration, so it can be built without an activity or config map.
	 */
	public GluDummyImpl() {
	}

	@Override
	public void init(GluEventHandler eventHandler) {}
	@Override
	public void login(Map<String, Object> data) {}
	@Override
	public void logout() {}
	@Override
	public void destroy() {}
	@Override
	public void queryNotificationCount() {}
	@Override
	public void show(String showType, Map<String, Object> options) {}
	@Override
	public void close() {}
	@Override
	public void setMetadata(Map<String, Object> metadata, List<Object> tags, Map<String, Object> customIssueFields) {}
	@Override
	public void setLanguageCode(String code) {}
	@Override
	public void setPushToken(String token) {}
	@Override
	public void setConsentFlags(Map<String, ?> data) {}
	@Override
	public void setListener(IGluCustomerSupportListener listener) {}
}
