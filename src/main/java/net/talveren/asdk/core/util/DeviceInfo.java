package net.talveren.asdk.core.util;

import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.request.JsonClient;
import net.talveren.asdk.core.request.OnResponseCallback;
import net.talveren.asdk.core.storage.LocalStorage;

import org.apache.http.HeaderIterator;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device's uuid, issued by the platform.
 */
public class DeviceInfo {
	private static final String UUID = "uuid";

	/** @return the stored uuid, or null */
	public static String getUuid() {
		return Injector.getInstance(LocalStorage.class).getString(UUID);
	}

	/** Asks the platform for a uuid and stores it, then calls the callback on the main looper. */
	public static void updateUuid(final OnResponseCallback<String> callback) {
		// An unsigned GET (method 0) run on a worker, so both callbacks arrive on the main looper.
		new JsonClient().http(Url.getSecureApiEndpointWithAction("/generateuuid"), 0, null, false,
				new OnResponseCallback<String>() {
					public void onSuccess(int status, HeaderIterator headers, String response) {
						try {
							// The uuid must be at entry.uuid. A 2xx answer without it goes to
							// onFailure with the same status and body, and the stored uuid stays
							// unchanged.
							String uuid = new JSONObject(response).getJSONObject("entry").getString(UUID);
							Injector.getInstance(LocalStorage.class).putString(UUID, uuid);
						} catch (JSONException e) {
							callback.onFailure(status, headers, response);
							return;
						}
						// Success is reported only after the uuid is committed, so getUuid()
						// inside the callback already returns the new value.
						callback.onSuccess(status, headers, response);
					}

					public void onFailure(int status, HeaderIterator headers, String response) {
						callback.onFailure(status, headers, response);
					}
				});
	}
}
