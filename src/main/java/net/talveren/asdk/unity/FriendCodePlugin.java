/*
 * Bridges friend-code requests from Unity to the FriendCode API. Each public method starts one
 * request and hands it a listener that replies to the Unity side through sendSuccessMessage or
 * sendFailureMessage inherited from UnityMessageSender. The gameObjectName and guid given to a
 * method are carried unchanged into its reply, so the caller can match replies to requests.
 * Failure replies carry only the response body; the status code and headers are dropped. One
 * shared instance is reached through getInstance.
 */
package net.talveren.asdk.unity;

import java.util.HashMap;

import net.talveren.asdk.api.FriendCode;
import net.talveren.asdk.core.GLog;

import org.apache.http.HeaderIterator;

public class FriendCodePlugin extends UnityMessageSender {
	private static final String TAG = "FriendCodePlugin";

	private static FriendCodePlugin plugin = new FriendCodePlugin();

	private FriendCodePlugin() {
	}

	public static FriendCodePlugin getInstance() {
		return plugin;
	}

	/**
	 * Is plugin function for FriendCode.loadCode()
	 *
	 * @param gameObjectName
	 * @param guid
	 *
	 */
	public void loadCode(final String gameObjectName, final String guid) {
		GLog.v(TAG, "loadCode");

		// The listener runs when the request completes, and the parameters are final so the
		// anonymous class can still read gameObjectName and guid.
		FriendCode.loadCode(new FriendCode.CodeListener() {
			@Override
			public void onSuccess(final FriendCode.Code code) {

				// The code and its expiry time are flattened into a map with the keys code and
				// expireTime before sending.
				HashMap<String, Object> resultData = toHashMap(code);
				sendSuccessMessage(gameObjectName, guid, resultData);
			}

			@Override
			public void onFailure(int statusCode, HeaderIterator headers, String body) {
				sendFailureMessage(gameObjectName, guid, body);
			}
		});
	}

	/**
	 * Is plugin function for loadFriends().
	 *
	 * @param gameObjectName
	 * @param guid
	 * @param startIndex
	 * @param count
	 *
	 */
	public void loadFriends(final String gameObjectName, final String guid,
			int startIndex, int count) {
		GLog.v(TAG, "loadFriends");
		FriendCode.loadFriends(startIndex,
						count, new FriendCode.EntryListGetListener() {

							@Override
							public void onSuccess(int startIndex, int itemsPerPage,
									int totalResults, FriendCode.Data[] entry) {
								// Only the user IDs reach Unity, in the order received;
								// startIndex, itemsPerPage and totalResults are not passed on, and
								// an empty entry array yields an empty string array.
								String[] friends = new String[entry.length];

								for (int i = 0; i < entry.length; i++) {
									friends[i] = entry[i].getUserId();
								}

								sendSuccessMessage(gameObjectName, guid, friends);
							}

							@Override
							public void onFailure(int statusCode,
									HeaderIterator headers, String body) {
								sendFailureMessage(gameObjectName, guid, body);
							}
						});
	}

	/**
	 * Is plugin function for loadOwner().
	 *
	 * @param gameObjectName
	 * @param guid
	 *
	 */
	public void loadOwner(final String gameObjectName, final String guid) {
		GLog.v(TAG, "loadOwner");

		FriendCode.loadOwner(new FriendCode.OwnerGetListener() {

			@Override
			public void onSuccess(FriendCode.Data owner) {

				// Only the owner's user ID is sent, as a plain string rather than a map.
				sendSuccessMessage(gameObjectName, guid, owner.getUserId());
			}

			@Override
			public void onFailure(int statusCode, HeaderIterator headers, String body) {
				sendFailureMessage(gameObjectName, guid, body);
			}
		});
	}

	/**
	 * Is plugin function for requestCode().
	 *
	 * @param gameObjectName
	 * @param guid
	 * @param expireTime
	 *            expire time
	 *
	 */
	public void requestCode(final String gameObjectName, final String guid,
			String expireTime) {
		GLog.v(TAG, "requestCode");

		boolean dateCheck = FriendCode
						.requestCode(expireTime, new FriendCode.CodeListener() {
							@Override
							public void onSuccess(final FriendCode.Code code) {
								HashMap<String, Object> resultData = toHashMap(code);

								sendSuccessMessage(gameObjectName, guid, resultData);
							}

							@Override
							public void onFailure(int statusCode, HeaderIterator headers, String body) {
								sendFailureMessage(gameObjectName, guid, body);
							}
						});

		// A false return means expireTime was not accepted, and a failure with a fixed message is
		// sent to Unity right away.
		if (!dateCheck) {
			sendFailureMessage(gameObjectName, guid, "Invalid expiration date format");
		}
	}

	/**
	 * Is plugin function for verifyCode().
	 *
	 * @param gameObjectName
	 * @param guid
	 * @param code
	 *
	 */
	public void verifyCode(final String gameObjectName, final String guid, String code) {
		GLog.v(TAG, "verifyCode code=" + code);

		try {
			FriendCode.verifyCode(code, new FriendCode.SuccessListener() {
				@Override
				public void onSuccess() {
					// Verification success has no payload, so null is sent as the result.
					sendSuccessMessage(gameObjectName, guid, null);
				}

				@Override
				public void onFailure(int statusCode,
						HeaderIterator headers, String body) {
					sendFailureMessage(gameObjectName, guid, body);
				}
			});
		} catch (Exception e) {
			// An exception thrown while starting verification becomes a failure reply whose body
			// is the exception's toString text, so the Unity side still gets an answer.
			sendFailureMessage(gameObjectName, guid, e.toString());
		}
	}

	/**
	 * Is plugin function for deleteCode().
	 *
	 * @param gameObjectName
	 * @param guid
	 *
	 */
	public void deleteCode(final String gameObjectName, final String guid) {
		GLog.v(TAG, "deleteCode");

		FriendCode.deleteCode(new FriendCode.SuccessListener() {
			@Override
			public void onSuccess() {
				sendSuccessMessage(gameObjectName, guid, null);
			}

			@Override
			public void onFailure(int statusCode, HeaderIterator headers, String body) {
				sendFailureMessage(gameObjectName, guid, body);

			}
		});
	}

	/**
	 * Is the plugin internal function for sending Callback parameter using above functions.
	 *
	 * @param entry
	 *            code
	 *
	 * @return transformed data for use within the plugin(HashMap<String, Object>)
	 *
	 */
	private HashMap<String, Object> toHashMap(FriendCode.Code entry) {
		HashMap<String, Object> data = new HashMap<String, Object>();
		// A null entry gives an empty map, so a success reply is still sent, just without code or
		// expireTime.
		if (entry != null) {
			data.put("code", entry.getCode());
			data.put("expireTime", entry.getExpireTime());
		}
		return data;
	}
}
