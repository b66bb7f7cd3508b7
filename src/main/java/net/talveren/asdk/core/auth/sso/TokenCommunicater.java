package net.talveren.asdk.core.auth.sso;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

/**
 * Hands the authorize URL to another app; its answer comes back as an app-scheme redirect.
 */
public class TokenCommunicater {
	public static void sendAuthRequest(Context context, String url, String pkg, Handler handler) {
		// Checked again so that a missing package gets NO_APP instead of an exception from
		// startActivity.
		if (!SingleSignOn.isAvailableSsoRequest(context, pkg)) {
			handler.sendEmptyMessage(SingleSignOn.NO_APP);
			return;
		}
		Intent intent = SingleSignOn.getSsoIntent(url, pkg);
		// A non-Activity context needs FLAG_ACTIVITY_NEW_TASK to start an activity.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
}
