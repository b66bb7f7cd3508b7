/*
 * Fetches the current terms-of-use state from the server without any JavaScript API.
 * loadLatestTosUrl reads the last agreed version from LocalStorage, puts it in the request URL and
 * sends a JSON request. The response fills a fresh instance whose getters expose the result,
 * version and URL. The stored version is the one TermsOfUseDialog saves when the user agrees. The
 * listener then gets either onSuccess with the filled instance or onFailure.
 */
package net.talveren.asdk.core.tou;

import android.text.TextUtils;

import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.request.JsonClient;
import net.talveren.asdk.core.request.OnResponseCallback;
import net.talveren.asdk.core.storage.LocalStorage;
import net.talveren.asdk.core.util.Url;

import org.apache.http.HeaderIterator;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * 最新利用規約の状態を、JavaScript APIを呼び出さないで、取得するためのクライアントクラスです。
 * </p>
 * <p>
 * loadLatestTosUrlを呼び出し、サーバーから最新の利用規約の状態を取得します。
 * </p>
 */
public class LatestTermsOfUse {

	/**
	 * 最新の利用規約の状態を取得するためのリスナーインタフェース
	 */
	public interface OnLatestTermsOfUseListener {
		/**
		 * GREEから利用規約を取得できた場合に呼び出されるコールバックメソッドです。
		 * 
		 * @param latestTermsOfUse
		 *            最新状態のAPI情報を取得することができます
		 */
		void onSuccess(LatestTermsOfUse latestTermsOfUse);

		/**
		 * GREEから利用規約を取得できなかった場合に呼び出されるコールバックメソッドです。
		 */
		void onFailure();
	}

	/**
	 * These are set only inside the response callback, and stay null when a key is missing or the
	 * JSON cannot be parsed.
	 */
	private String mResult;
	private String mLatestVersion;
	private String mLatestTosUrl;

	// CHECKSTYLE:OFF
	private LatestTermsOfUse() {
	}

	// CHECKSTYLE:ON

	/**
	 * 利用規約URLを生成します。
	 */
	private static String requestURL(String version) {
		StringBuilder url = new StringBuilder(Url.getIdUrl());
		url.append(ConstString.QUERY_PARAMETER_ACTION_TERMS);
		// With no stored version, the query holds only the action parameter; otherwise the
		// agreed-version parameter and its value are appended as they are.
		if (version != null) {
			url.append(ConstString.QUERY_PARAMETER_VERION);
			url.append(version);
		}
		return url.toString();
	}

	/**
	 * 実行結果を取得します。
	 * 
	 * @return 実行結果
	 */
	public String getResult() {
		return mResult;
	}

	/**
	 * 最新のバージョン番号を取得します。
	 * 
	 * @return 最新のバージョン番号
	 */
	public String getVersion() {
		return mLatestVersion;
	}

	/**
	 * 最新の利用規約URLを取得します。
	 * 
	 * @return 最新の利用規約URL
	 */
	public String getUrl() {
		return mLatestTosUrl;
	}

	/**
	 * 最新の利用規約の情報を取得します。
	 * 
	 * @param listener
	 *            最新の利用規約の結果を受け取るリスナ
	 */
	public static void loadLatestTosUrl(
			final OnLatestTermsOfUseListener listener) {

		// キャッシュから前回読み込み済みのtosバージョンを取得する
		LocalStorage localStorage = Injector.getInstance(LocalStorage.class);
		final String version = localStorage
				.getString(ConstString.GREE_TOS_LATEST_VERSION_AGREED);

		// サーバーから最新のtosバージョンを読み込む
		final LatestTermsOfUse latestTos = new LatestTermsOfUse();
		JsonClient client = new JsonClient();
		// Each call builds its own instance, so the results of separate loads do not mix.
		client.http(requestURL(version), 0, null, true,
				new OnResponseCallback<String>() {
					@Override
					public void onSuccess(int status, HeaderIterator iterator,
							String response) {
						try {
							JSONObject json = new JSONObject(response);
							if (json.has(ConstString.RESULT)) {
								latestTos.mResult = json
										.getString(ConstString.RESULT);
							}
							if (json.has(ConstString.LATEST_VERSION)) {
								latestTos.mLatestVersion = json
										.getString(ConstString.LATEST_VERSION);
							}
							if (json.has(ConstString.LATEST_TOS_URL)) {
								latestTos.mLatestTosUrl = json
										.getString(ConstString.LATEST_TOS_URL);
							}
						} catch (JSONException e) {
							// A parse error discards any partial values, so the finally block
							// reports failure rather than a half-filled result.
							latestTos.mResult = null;
							latestTos.mLatestVersion = null;
							latestTos.mLatestTosUrl = null;
						} finally {
							// Success needs a non-empty result and version, while the URL may be
							// absent; for example, {"result":"ok","latest_version":"3"} succeeds
							// with getUrl() returning null, and an empty version fails.
							if ((TextUtils.isEmpty(latestTos.mResult) == false)
									&& (TextUtils
											.isEmpty(latestTos.mLatestVersion) == false)) {
								listener.onSuccess(latestTos);
							} else {
								listener.onFailure();
							}
						}
					}

					@Override
					public void onFailure(int status, HeaderIterator iterator,
							String response) {
						listener.onFailure();
					}
				});
	}

}
