package net.talveren.asdk.api;

import android.app.Activity;
import android.content.Context;

import java.util.Map;

import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.util.CoreData;

/**
 * The SDK's start: the game calls initialize once, before anything else.
 */
public class GreePlatform {
	private static Activity sActivity;

	/**
	 * @param settings applicationId, consumerKey, consumerSecret, serverUrl, secureServerUrl
	 *            (defaults to serverUrl), server ("sandbox"), enableOptOut ("true"), greeAppPackageName
	 */
	public static void initialize(Context context, Map<String, String> settings) {
		// Every setting is stored as given, before the default below, so an explicit
		// secureServerUrl is kept.
		for (Map.Entry<String, String> setting : settings.entrySet()) {
			CoreData.put(setting.getKey(), setting.getValue());
		}
		if (!settings.containsKey("secureServerUrl")) {
			CoreData.put("secureServerUrl", CoreData.get("serverUrl"));
		}
		// Runs after the settings are stored, so they are already in CoreData when Core starts.
		Core.initialize(context);
	}

	/** Keeps the game's current activity. */
	public static void registerActivity(Activity activity) {
		sActivity = activity;
	}

	public static void unRegisterActivity(Activity activity) {
		// Clears only when the same activity is current, so a late call from an old activity keeps
		// the newer one.
		if (sActivity == activity) {
			sActivity = null;
		}
	}
}
