package net.talveren.asdk.api.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

import net.talveren.asdk.core.Core;

/**
 * A local notification posted after an interval by ScheduledNotificationReceiver.
 */
public class ScheduledNotification {
	/** The listener of each scheduled notification, by notifyId. */
	static final Map<Integer, ScheduledNotificationListener> sListeners = new HashMap<Integer, ScheduledNotificationListener>();

	/**
	 * Both are set by set(). cancel() does nothing before a successful set().
	 */
	private PendingIntent mAlarm;
	private int mNotifyId;

	/**
	 * @param params title, message, barMessage (the ticker), interval (seconds), notifyId, callbackParam
	 * @return false when the platform has no context or interval is not a positive number
	 */
	public boolean set(Map<String, Object> params, ScheduledNotificationListener listener) {
		if (Core.getInstance() == null) {
			return false;
		}
		int interval;
		try {
			// String.valueOf turns a missing value into "null", which fails to parse, so set()
			// returns false. Integers and numeric strings both work.
			interval = Integer.parseInt(String.valueOf(params.get("interval")));
			mNotifyId = Integer.parseInt(String.valueOf(params.get("notifyId")));
		} catch (NumberFormatException e) {
			return false;
		}
		if (interval <= 0) {
			return false;
		}
		Context context = Core.getInstance().getContext();
		Intent intent = new Intent(context, ScheduledNotificationReceiver.class);
		for (String key : new String[] { "title", "message", "barMessage", "callbackParam" }) {
			// Each value is cast to String, so a non-String value throws ClassCastException.
			intent.putExtra(key, (String) params.get(key));
		}
		intent.putExtra("notifyId", mNotifyId);
		// notifyId is the request code. A second set() with the same id updates the extras and
		// replaces the earlier alarm and listener.
		mAlarm = PendingIntent.getBroadcast(context, mNotifyId, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		sListeners.put(mNotifyId, listener);
		// The long multiply keeps large intervals from overflowing; 60 gives 60000 ms. RTC_WAKEUP
		// wakes the device.
		getAlarmManager().set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval * 1000L, mAlarm);
		return true;
	}

	/** Cancels the alarm and forgets its listener. */
	public void cancel() {
		if (mAlarm != null) {
			getAlarmManager().cancel(mAlarm);
			sListeners.remove(mNotifyId);
		}
	}

	private static AlarmManager getAlarmManager() {
		return (AlarmManager) Core.getInstance().getContext().getSystemService(Context.ALARM_SERVICE);
	}
}
