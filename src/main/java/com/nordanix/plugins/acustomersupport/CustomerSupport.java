package com.nordanix.plugins.acustomersupport;

import java.util.List;
import java.util.Map;

/**
 * Customer support as the game-side plug-in drives it; made by {@link CustomerSupportFactory}.
 */
public interface CustomerSupport
{
	interface Callbacks
	{
		void onNotificationReceived(int notificationCount);
	}

	void destroy();

	int getNotificationCount();

	void queryNotifications();

	void setExtraTags(List<String> tags);

	void setUserData(Map<String, String> data);

	void launch();

	void pause();

	void resume();

	void setUserId(String id);
}
