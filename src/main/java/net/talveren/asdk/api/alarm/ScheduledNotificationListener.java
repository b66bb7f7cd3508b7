package net.talveren.asdk.api.alarm;

/**
 * Told when a scheduled notification is posted.
 */
public interface ScheduledNotificationListener {
	/**
	 * Gets the callbackParam given to set(), at most once per scheduled notification.
	 */
	void onNotified(String callbackParam);
}
