package net.talveren.asdk.core.notifications;

import android.app.Activity;
import android.os.Bundle;

import java.util.TreeMap;

import net.talveren.asdk.api.ui.DashboardActivity;

/**
 * Passes a notification's data on to the platform's notification board.
 */
public class RelayActivity {
	/** Opens serverUrl + "/notification?" + the bundle's entries. */
	public static void redirectToNotificationBoard(Activity activity, Bundle data) {
		// A TreeMap passes the entries on in key order, not in the bundle's unspecified order.
		TreeMap<String, Object> params = new TreeMap<String, Object>();
		for (String key : data.keySet()) {
			params.put(key, data.get(key));
		}
		DashboardActivity.open(activity, "/notification", params);
	}
}
