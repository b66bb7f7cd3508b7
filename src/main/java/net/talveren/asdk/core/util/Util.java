/*
 * Small Android helpers. They read the opt-out setting from CoreData, post work to the main
 * thread, check for an active network, open a URL in a browser, and give the local offset from
 * UTC.
 */
package net.talveren.asdk.core.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.TimeZone;

public class Util {
	/** True when users may stay without an account (setting enableOptOut). */
	public static boolean canOptOutOfGREE() {
		return "true".equals(CoreData.get("enableOptOut"));
	}

	public static void runOnUiThread(Runnable runnable) {
		// Always posts, even when the caller is already on the main thread, so the runnable runs
		// later and never inline.
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** Opens the URL in a browser; false when no activity can view it. */
	public static boolean startBrowser(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		if (intent.resolveActivity(context.getPackageManager()) == null) {
			return false;
		}
		if (!(context instanceof Activity)) {
			// Starting an activity from a context that is not an Activity, such as the
			// Application, requires a new task.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
		return true;
	}

	public static int timezoneOffsetMinutes() {
		// getOffset includes daylight saving at the current instant; UTC+9 gives 32400000 ms /
		// 60000 = 540 minutes.
		return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
	}
}
