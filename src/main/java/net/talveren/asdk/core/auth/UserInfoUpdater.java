/*
 * Loads the signed-in user with a request for /people/@me/@self and stores id, nickname and grade
 * in LocalStorage. Only after that succeeds does it fetch the latest terms of use, and when their
 * result is not OK the listener, if set, gets the terms' URL. request runs this chain on the
 * calling thread or on a new thread, depending on sync. Failures along the way are only logged.
 */
package net.talveren.asdk.core.auth;

import android.content.Context;

import net.talveren.asdk.api.Request;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.request.OnResponseCallback;
import net.talveren.asdk.core.storage.LocalStorage;
import net.talveren.asdk.core.tou.ConstString;
import net.talveren.asdk.core.tou.LatestTermsOfUse;

import org.apache.http.HeaderIterator;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the signed-in user (id, nickname, grade) into LocalStorage, then asks for the latest terms
 * of use and tells the listener when they still need the user's agreement.
 */
public class UserInfoUpdater {
	public interface AgreementListener {
		/** @param url the latest terms of use */
		void onNeedAgreement(String url);
	}

	private static final String TAG = UserInfoUpdater.class.getSimpleName();
	private static final String USER_ID = "userId";
	private static final String NICKNAME = "nickname";
	private static final String USER_GRADE = "userGrade";

	/**
	 * False by default, so request starts a thread unless sync(true) was called first.
	 */
	private boolean mSync;
	private AgreementListener mListener;

	public UserInfoUpdater(Context context) {
	}

	/** true: request() blocks; false: it runs on a worker thread. */
	public UserInfoUpdater sync(boolean sync) {
		mSync = sync;
		return this;
	}

	public UserInfoUpdater listener(AgreementListener listener) {
		mListener = listener;
		return this;
	}

	public void request() {
		if (mSync) {
			update();
		} else {
			// Each call starts its own thread, so two calls run two independent updates.
			new Thread(new Runnable() {
				@Override
				public void run() {
					update();
				}
			}).start();
		}
	}

	/** @return the signed-in user's id, or null */
	public static String getUserId() {
		return Injector.getInstance(LocalStorage.class).getString(USER_ID);
	}

	private void update() {
		new Request().oauthGree("/people/@me/@self", "get", null, null, true, true,
				new OnResponseCallback<String>() {
					@Override
					public void onSuccess(int status, HeaderIterator headers, String response) {
						try {
							JSONObject entry = new JSONObject(response).getJSONObject("entry");
							LocalStorage storage = Injector.getInstance(LocalStorage.class);
							// getString throws when id is missing, which skips all storing and the
							// agreement check. A missing nickname or grade gives null, and
							// putString removes that key.
							storage.putString(USER_ID, entry.getString("id"));
							storage.putString(NICKNAME, entry.optString("nickname", null));
							storage.putString(USER_GRADE, entry.optString("userGrade", null));
						} catch (JSONException e) {
							GLog.w(TAG, "Bad user info: " + response);
							return;
						}
						// Placed after the try so the check runs only once the user info has been
						// stored.
						checkAgreement();
					}

					@Override
					public void onFailure(int status, HeaderIterator headers, String response) {
						GLog.w(TAG, "User info failed: " + status);
					}
				});
	}

	private void checkAgreement() {
		LatestTermsOfUse.loadLatestTosUrl(new LatestTermsOfUse.OnLatestTermsOfUseListener() {
			@Override
			public void onSuccess(LatestTermsOfUse latestTermsOfUse) {
				// Any result other than ConstString.OK means agreement is still needed; without a
				// listener the result is dropped.
				if (!ConstString.OK.equals(latestTermsOfUse.getResult()) && mListener != null) {
					mListener.onNeedAgreement(latestTermsOfUse.getUrl());
				}
			}

			@Override
			public void onFailure() {
				GLog.w(TAG, "Terms of use failed");
			}
		});
	}
}
