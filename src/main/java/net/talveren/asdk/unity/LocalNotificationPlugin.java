package net.talveren.asdk.unity;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import net.talveren.asdk.api.alarm.ScheduledNotification;
import net.talveren.asdk.api.alarm.ScheduledNotificationListener;
import net.talveren.asdk.core.GLog;

/**
 * Keeps one entry per scheduled notification in mList so it can be cancelled by notifyId and
 * dropped when it fires.
 */
public class LocalNotificationPlugin extends UnityMessageSender {
	private static final String TAG = "LocalNotificationPlugin";

	private static LocalNotificationPlugin plugin = new LocalNotificationPlugin();

	/**
	 * The synchronized wrapper does not guard iteration. Every loop over mList must hold the mList
	 * lock.
	 */
	private List<ScheduledNotificationInfo> mList = Collections.synchronizedList(new LinkedList<ScheduledNotificationInfo>());

	private final AtomicInteger mNextMsgId = new AtomicInteger();

	private LocalNotificationPlugin() {
	}

	public static LocalNotificationPlugin getInstance() {
		return plugin;
	}

	/**
	 * Is plugin function for set(), which sets timer for local notification. 
	 *
	 * @param gameObjectName
	 * @param guid
	 * @param notifyId
	 * @param title
	 * @param message
	 * @param barMessage
	 * @param interval
	 * @param callbackParam
	 *
	 * @return result of set operation(bool) 
	 *
	 */
	public boolean set(final String gameObjectName, final String guid,
			int notifyId, String title, String message, String barMessage,
			int interval, String callbackParam) {
		GLog.v(TAG, "set notifyId = " + notifyId);

		//cancel old Notification
		cancel(notifyId);

		//add list
		ScheduledNotificationInfo tmpInfo = new ScheduledNotificationInfo();
		// A new id for each set, even within one millisecond. It ties a fired callback back to its
		// list entry.
		tmpInfo.mMsgId = mNextMsgId.incrementAndGet();
		tmpInfo.mNotifyId = notifyId;
		tmpInfo.mObj = new ScheduledNotification();
		synchronized (mList) {
			mList.add(tmpInfo);
		}

		//Initialize params
		Map<String, Object> params = new HashMap<String, Object>();

		params.put("title", title);
		params.put("message", message);
		params.put("barMessage", barMessage);
		params.put("interval", Integer.toString(interval));
		params.put("notifyId", Integer.toString(notifyId));
		params.put("callbackParam", callbackParam);

		// This replaces the raw value put above. Example: msgId 42 and data "abc" give
		// "msgId=42&data=abc".
		params.put("callbackParam", "msgId="+tmpInfo.mMsgId+"&data="+callbackParam);

		ScheduledNotificationListener callback = new ScheduledNotificationListener() {
			// Called When Callback is notify.
			@Override
			public void onNotified(String callbackParam) {
				GLog.v(TAG, "callbackParam = " + callbackParam);

				// The id is the text before the first '&'. Example: "msgId=-7&data=a&b" gives -7.
				int index = callbackParam.indexOf('&');
				Integer msgid = Integer.valueOf(callbackParam.substring(0, index).replace("msgId=", ""));

				GLog.d(TAG, "List data remove. index="+msgid.toString());
				try {
					synchronized (mList) {
						Iterator<ScheduledNotificationInfo> iterator = mList.iterator();
						while (iterator.hasNext()) {
							ScheduledNotificationInfo tmpInfo = iterator.next();
							if(tmpInfo.mMsgId == msgid){
								iterator.remove();
								break;
							}
						}
					}
				}catch (java.lang.IndexOutOfBoundsException e) {
					GLog.e(TAG, "Exception detected. ["+e.toString()+"]");
				}

				// Example: "msgId=5&data=x&data=y" gives data[1] = "x&data=y", and "msgId=5&data="
				// gives data[1] = "".
				String[] data = callbackParam.split("&data=", 2);
				if (data != null && data.length >= 2)
					sendSuccessMessage(gameObjectName, guid, data[1]);
				else 
					sendSuccessMessage(gameObjectName, guid, "");
			}
		};
		boolean ret = tmpInfo.mObj.set(params, callback);

		if (ret) {
			GLog.d(TAG, "Timer set success!");

		}else{
			// Failed to SET, thus Delete list data.
			synchronized (mList) {
				Iterator<ScheduledNotificationInfo> iterator = mList.iterator();
				while (iterator.hasNext()) {
					ScheduledNotificationInfo info = iterator.next();
					if(info.mNotifyId == notifyId){
						iterator.remove();
						break;
					}
				}
			}
			GLog.d(TAG, "Timer set failed.");
		}

		return ret;
	}

	/**
	 * Is plugin function for cancel(), which cancels the timers for a local notification. 
	 *
	 * @param notifyId
	 *
	 * @return false if there is no list, true otherwise
	 *
	 */
	public boolean cancel(int notifyId) {
		GLog.v(TAG, "cancel");

		boolean ret = true;

		synchronized (mList) {
			if(mList == null)
			{
				return false;
			}

			Iterator<ScheduledNotificationInfo> iterator = mList.iterator();
			while (iterator.hasNext()) {
				ScheduledNotificationInfo tmpInfo = iterator.next();

				//cancel notification
				if(tmpInfo.mNotifyId == notifyId){
					//cancel
					tmpInfo.mObj.cancel();
					iterator.remove();
					GLog.v(TAG, "canceled id="+notifyId);
				}
			}
		}

		return ret;
	}

	private class ScheduledNotificationInfo{
		int mNotifyId;
		int mMsgId;
		ScheduledNotification mObj;
	}
}
