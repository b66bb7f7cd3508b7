/*
 * Runs one sign-in in its own activity. setup keeps the caller's listener in a static field and
 * starts the activity. onCreate then gets a request token through the injected IAuthorizer and
 * loads the authorize URL, or the given URL, in a GreeWebView. App-scheme URLs reach the injected
 * OAuthNormalDao's authorize, whether the page navigates to them or they arrive as intent data in
 * onCreate or onNewIntent. The DAO gets a wrapping listener that passes each outcome to the
 * caller's listener and then finishes the activity.
 */
package net.talveren.asdk.core.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.ui.GreeWebView;
import net.talveren.asdk.core.util.Scheme;
import oauth.signpost.exception.OAuthException;

/**
 * Signs in on the platform's pages: gets a request token, shows the page and hands the app-scheme
 * redirects to the OAuthNormalDao.
 */
public class SetupActivity extends Activity {
	public interface SetupListener {
		void onSuccess();

		void onCancel();

		void onError();
	}

	private static final String EXTRA_URL = "url";
	private static final String EXTRA_AUTHORIZE_QUERY = "authorize_query";
	/**
	 * Carries the listener from setup to onCreate, because an Intent cannot hold it; a second
	 * setup call before onCreate replaces the first listener.
	 */
	private static SetupListener sListener;

	private OAuthNormalDao mDao;

	/** @param url the page to show; null for the authorize page */
	public static void setup(Context context, String url, SetupListener listener) {
		setup(context, url, null, listener);
	}

	/** @param authorizeQuery added to the authorize page when url is null */
	public static void setup(Context context, String url, String authorizeQuery, SetupListener listener) {
		sListener = listener;
		Intent intent = new Intent(context, SetupActivity.class).putExtra(EXTRA_URL, url)
				.putExtra(EXTRA_AUTHORIZE_QUERY, authorizeQuery);
		// Starting an activity from a context that is not an activity needs
		// FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDao = Injector.getInstance(OAuthNormalDao.class);
		if (getIntent().getData() != null) {
			// A redirect that reached a new instance: the running sign-in takes it.
			mDao.authorize(getIntent().getData());
			finish();
			return;
		}
		// Read into a local so the callbacks keep this sign-in's listener even if a later setup
		// call overwrites the static field.
		final SetupListener listener = sListener;
		final IAuthorizer authorizer = Injector.getInstance(IAuthorizer.class);
		mDao.initalize(authorizer, this, new SetupListener() {
			public void onSuccess() {
				listener.onSuccess();
				finish();
			}

			public void onCancel() {
				listener.onCancel();
				finish();
			}

			public void onError() {
				listener.onError();
				finish();
			}
		});
		mDao.setRedircetToSetupActivity(true);
		final GreeWebView webView = new GreeWebView(this);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Other URLs load normally in the web view; only app-scheme URLs are stopped and
				// handed to the DAO.
				if (!url.startsWith(Scheme.getAppScheme() + "://")) {
					return false;
				}
				mDao.authorize(Uri.parse(url));
				return true;
			}
		});
		setContentView(webView);
		authorizer.retrieveRequestToken(null, new AuthorizerCore.OnOAuthResponseListener<String>() {
			public void onSuccess(String authorizeUrl) {
				mDao.setAuthorizeUrl(authorizeUrl);
				String url = getIntent().getStringExtra(EXTRA_URL);
				String query = getIntent().getStringExtra(EXTRA_AUTHORIZE_QUERY);
				if (url == null) {
					// With authorizeUrl "authorize?oauth_token=t" and query "x=1", the page loaded
					// is "authorize?oauth_token=t&x=1"; a given url is loaded as is and ignores
					// the query.
					url = query == null ? authorizeUrl : authorizeUrl + "&" + query;
				}
				webView.loadUrl(url);
				// The request token parameters are cleared on both success and failure, once the
				// URL has been handed to the web view or the error shown.
				authorizer.clearRequestTokenParams();
			}

			public void onFailure(OAuthException e) {
				authorizer.clearRequestTokenParams();
				OAuthUtil.handleException(e, SetupActivity.this, null, null, new OAuthUtil.OnCloseOAuthAlertListener() {
					public void onClose() {
						listener.onError();
						finish();
					}
				});
			}
		});
	}

	@Override
	public void onBackPressed() {
		// The activity is not finished here; it stays open until the DAO calls the wrapping
		// listener, whose methods finish it.
		mDao.cancelAuthorization();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent.getData() != null) {
			mDao.authorize(intent.getData());
		}
	}
}
