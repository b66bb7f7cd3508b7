package net.talveren.asdk.core.auth.sso;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import net.talveren.asdk.core.util.Url;

import org.json.JSONArray;

/**
 * Single sign-on through another installed app that can authorize for this one.
 */
public class SingleSignOn {
	/** The message a handler gets when no app can take the request. */
	public static final int NO_APP = 1;

	/** The SSO intent: the authorize URL for the app of the package. */
	static Intent getSsoIntent(String authorizeUrl, String pkg) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(authorizeUrl)).setPackage(pkg);
	}

	/** @return true when the package is installed and answers the SSO intent */
	public static boolean isAvailableSsoRequest(Context context, String pkg) {
		// A null package is never available. Otherwise the package needs an activity that resolves
		// ACTION_VIEW of the authorize endpoint.
		return pkg != null && !context.getPackageManager()
				.queryIntentActivities(getSsoIntent(Url.getOAuthAuthorizeEndpoint(), pkg), 0).isEmpty();
	}

	/** Sends the request to the first available app of the list but skipPackage. */
	public static void searchAndRequestAuthorization(Context context, String authorizeUrl, JSONArray apps,
			String skipPackage, Handler handler) {
		// A null list acts like an empty one: the handler gets NO_APP.
		for (int i = 0; apps != null && i < apps.length(); i++) {
			String pkg = apps.optString(i);
			// optString gives "" for a missing entry and never null, so equals cannot throw. A
			// null skipPackage skips nothing.
			if (!pkg.equals(skipPackage) && isAvailableSsoRequest(context, pkg)) {
				// Only the first match is tried.
				TokenCommunicater.sendAuthRequest(context, authorizeUrl, pkg, handler);
				return;
			}
		}
		handler.sendEmptyMessage(NO_APP);
	}
}
