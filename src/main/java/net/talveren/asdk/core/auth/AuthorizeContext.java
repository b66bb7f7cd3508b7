package net.talveren.asdk.core.auth;

import android.net.Uri;
import android.text.TextUtils;

import net.talveren.asdk.core.util.DeviceInfo;

/**
 * The device's user key that the sign-in requests carry.
 */
public class AuthorizeContext {
	/** @return the stored device uuid, or null */
	public static String getUserKey() {
		return DeviceInfo.getUuid();
	}

	/** Adds user_key to the URL; unchanged when the key is empty. */
	public static String appendQueryParameter(String url, String userKey) {
		if (TextUtils.isEmpty(userKey)) {
			return url;
		}
		// Example: "/p?a=1" with key "x y" gives "/p?a=1&user_key=x%20y".
		return url + (url.contains("?") ? "&" : "?") + "user_key=" + Uri.encode(userKey);
	}
}
