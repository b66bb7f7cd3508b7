package net.talveren.asdk.unity;

import org.json.JSONObject;

/**
 * Keeps the platform arguments the game was started with (the greeArgs extra) for the Unity side.
 */
public class GreePlatformPlugin {
	/**
	 * The instance is created eagerly and shared by all callers; the constructor is private.
	 */
	private static GreePlatformPlugin plugin = new GreePlatformPlugin();

	private JSONObject mPlatformArgs;

	private GreePlatformPlugin() {
	}

	public static GreePlatformPlugin getInstance() {
		return plugin;
	}

	public void setPlatformArgs(JSONObject args) {
		mPlatformArgs = args;
	}

	/** @return the arguments as JSON, or null when none were given */
	public String getPlatformArgs() {
		// The arguments are serialized again on each call; this returns null until setPlatformArgs
		// gets a non-null object.
		return mPlatformArgs == null ? null : mPlatformArgs.toString();
	}
}
