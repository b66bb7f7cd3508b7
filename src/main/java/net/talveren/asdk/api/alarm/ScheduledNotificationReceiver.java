/*
 * When an alarm's broadcast arrives, posts a notification from the intent's title, message and
 * ticker under its notifyId. It then takes that id's listener out of the map shared with
 * ScheduledNotification and calls it with callbackParam.
 */
package net.talveren.asdk.api.alarm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import net.talveren.asdk.core.RR;

/**
 * Posts a scheduled notification when its alarm fires and tells its listener.
 */
public class ScheduledNotificationReceiver extends BroadcastReceiver {
	private static final String CHANNEL = "scheduled";

	@Override
	public void onReceive(Context context, Intent intent) {
		// Defaults to 0 when the extra is missing; it is also the notification id, so a later
		// alarm with the same id replaces the shown notification.
		int notifyId = intent.getIntExtra("notifyId", 0);
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		// From API 26 a notification needs a channel; creating an existing channel again only
		// updates it, so doing so on every broadcast is harmless.
		if (Build.VERSION.SDK_INT >= 26) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL,
					context.getString(RR.string("gree_scheduled_notifications")), NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL);
		} else {
			builder = new Notification.Builder(context);
		}
		manager.notify(notifyId, builder.setSmallIcon(android.R.drawable.ic_dialog_info)
				.setContentTitle(intent.getStringExtra("title")).setContentText(intent.getStringExtra("message"))
				.setTicker(intent.getStringExtra("barMessage")).setAutoCancel(true).build());
		// remove rather than get, so each listener is called at most once; null after cancel() has
		// dropped it.
		ScheduledNotificationListener listener = ScheduledNotification.sListeners.remove(notifyId);
		if (listener != null) {
			listener.onNotified(intent.getStringExtra("callbackParam"));
		}
	}
}
