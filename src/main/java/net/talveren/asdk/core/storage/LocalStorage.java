package net.talveren.asdk.core.storage;

import android.content.SharedPreferences;

import net.talveren.asdk.core.Core;

/**
 * The SDK's key-value store, in SharedPreferences.
 */
public class LocalStorage {
	/** The stored OAuth access token and its secret. */
	public static final String ACCESS_TOKEN = "accessToken";
	public static final String ACCESS_TOKEN_SECRET = "accessTokenSecret";

	private SharedPreferences getPreferences() {
		// Mode 0 is Context.MODE_PRIVATE, so only this app can read the file.
		return Core.getInstance().getContext().getSharedPreferences("gree_local_storage", 0);
	}

	/** @return the value, or null when unset */
	public String getString(String key) {
		return getPreferences().getString(key, null);
	}

	/** A null value removes the key. */
	public void putString(String key, String value) {
		// commit() writes synchronously, so a caller on the main thread waits for the disk.
		getPreferences().edit().putString(key, value).commit();
	}
}
