package net.talveren.asdk.api;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.talveren.asdk.core.request.OnResponseCallback;

import org.apache.http.HeaderIterator;

/**
 * The signed-in user's friend code: others verify it to become the user's friends, and the user
 * whose code one verified is one's owner.
 */
public class FriendCode {
	/** A friend code and its expiry (yyyy-MM-dd'T'HH:mm:ss, empty for none). */
	public static class Code {
		/**
		 * Field names match the response's JSON keys. Gson fills fields by name, so renaming one
		 * leaves it null.
		 */
		private String code;
		private String expire_time;

		public String getCode() {
			return code;
		}

		public String getExpireTime() {
			return expire_time;
		}
	}

	/** A user met through friend codes. */
	public static class Data {
		private String user_id;

		public String getUserId() {
			return user_id;
		}
	}

	/**
	 * Kept private so that only the public listener types below reach send(), which tells them
	 * apart by type.
	 */
	private interface FailureListener {
		void onFailure(int statusCode, HeaderIterator headers, String body);
	}

	public interface CodeListener extends FailureListener {
		void onSuccess(Code code);
	}

	public interface SuccessListener extends FailureListener {
		void onSuccess();
	}

	public interface OwnerGetListener extends FailureListener {
		void onSuccess(Data owner);
	}

	public interface EntryListGetListener extends FailureListener {
		void onSuccess(int startIndex, int itemsPerPage, int totalResults, Data[] entry);
	}

	/** Gets the user's code; null when the user has none. */
	public static void loadCode(CodeListener listener) {
		send("@self", "get", null, listener);
	}

	/**
	 * Makes a new code for the user.
	 *
	 * @param expireTime yyyy-MM-dd'T'HH:mm:ss; null or empty for no expiry
	 * @return false, with no request, when expireTime has another form
	 */
	public static boolean requestCode(String expireTime, CodeListener listener) {
		Map<String, Object> params = new HashMap<String, Object>();
		if (expireTime != null && expireTime.length() > 0) {
			// A new non-lenient format on every call, with Locale.US so that digits parse the same
			// under any default locale.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
			format.setLenient(false);
			ParsePosition position = new ParsePosition(0);
			// parse() stops at the first character it can't use, so the index check rejects
			// trailing text. For example, "2030-01-01T00:00:00Z" stops at index 19 of 20.
			// Non-lenient parsing also rejects "2030-13-01T00:00:00".
			if (format.parse(expireTime, position) == null || position.getIndex() != expireTime.length()) {
				return false;
			}
			params.put("expire_time", expireTime);
		}
		send("@self", "post", params, listener);
		return true;
	}

	/** Makes the code's user the signed-in user's owner. */
	public static void verifyCode(String code, SuccessListener listener) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("code", code);
		send("@verify", "post", params, listener);
	}

	public static void deleteCode(SuccessListener listener) {
		send("@self", "delete", null, listener);
	}

	/** Gets the users who verified the user's code. */
	public static void loadFriends(int startIndex, int count, EntryListGetListener listener) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("startIndex", startIndex);
		params.put("count", count);
		send("@friends", "get", params, listener);
	}

	public static void loadOwner(OwnerGetListener listener) {
		send("@owner", "get", null, listener);
	}

	private static void send(String target, String method, Map<String, Object> params, final FailureListener listener) {
		// For example, target "@self" gives "/friendcode/@me/@self". Requests are always
		// asynchronous and use the plain endpoint.
		new Request().oauthGree("/friendcode/@me/" + target, method, params, null, false, false,
				new OnResponseCallback<String>() {
					@Override
					public void onSuccess(int statusCode, HeaderIterator headers, String response) {
						// The body must be a JSON object even for a SuccessListener, which ignores
						// it. A missing "entry" makes Gson return null, as in loadCode for a user
						// with no code.
						JsonObject json = JsonParser.parseString(response).getAsJsonObject();
						Gson gson = new Gson();
						// The first matching type wins, in this order. Any listener that isn't one
						// of the first three is cast to EntryListGetListener.
						if (listener instanceof CodeListener) {
							((CodeListener) listener).onSuccess(gson.fromJson(json.get("entry"), Code.class));
						} else if (listener instanceof SuccessListener) {
							((SuccessListener) listener).onSuccess();
						} else if (listener instanceof OwnerGetListener) {
							((OwnerGetListener) listener).onSuccess(gson.fromJson(json.get("entry"), Data.class));
						} else {
							((EntryListGetListener) listener).onSuccess(json.get("startIndex").getAsInt(),
									json.get("itemsPerPage").getAsInt(), json.get("totalResults").getAsInt(),
									gson.fromJson(json.get("entry"), Data[].class));
						}
					}

					@Override
					public void onFailure(int statusCode, HeaderIterator headers, String response) {
						listener.onFailure(statusCode, headers, response);
					}
				});
	}
}
