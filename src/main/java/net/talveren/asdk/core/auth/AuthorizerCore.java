package net.talveren.asdk.core.auth;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.talveren.asdk.api.auth.Authorizer;
import net.talveren.asdk.core.auth.sequence.AuthorizeSequenceFactory;
import net.talveren.asdk.core.inject.Inject;
import net.talveren.asdk.core.storage.LocalStorage;
import net.talveren.asdk.core.util.CoreData;
import net.talveren.asdk.core.util.Scheme;
import net.talveren.asdk.core.util.Url;
import net.talveren.asdk.core.util.Util;
import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.basic.DefaultOAuthProvider;
import oauth.signpost.exception.OAuthException;
import oauth.signpost.exception.OAuthExpectationFailedException;

/**
 * The OAuth client over signpost. Network runs on a worker thread, results arrive on the main looper.
 */
public class AuthorizerCore implements IAuthorizer {
	public interface OnOAuthResponseListener<T> {
		void onSuccess(T response);

		void onFailure(OAuthException e);
	}

	private final LocalStorage mStorage;
	/** The flow in progress (the consumer holds its request token) and its extra parameters. */
	private OAuthConsumer mConsumer;
	private OAuthProvider mProvider;
	private String[] mRequestTokenParams;
	private String[] mAccessTokenParams;

	@Inject
	public AuthorizerCore(LocalStorage storage) {
		mStorage = storage;
	}

	@Override
	public boolean hasOAuthAccessToken() {
		return mStorage.getString(LocalStorage.ACCESS_TOKEN) != null;
	}

	@Override
	public void authorize(Context context, String serviceCode, final Authorizer.AuthorizeListener listener,
			Integer targetGrade) {
		AuthorizeSequenceFactory.getExecuter(context, serviceCode, targetGrade == null ? 0 : targetGrade)
				.execute(new SetupActivity.SetupListener() {
					public void onSuccess() {
						listener.onAuthorized();
					}

					public void onCancel() {
						listener.onCancel();
					}

					public void onError() {
						listener.onError();
					}
				});
	}

	@Override
	public void retrieveRequestToken(Map<String, String> extra,
			final OnOAuthResponseListener<String> listener) {
		mConsumer = new DefaultOAuthConsumer(CoreData.get("consumerKey"), CoreData.get("consumerSecret"));
		mProvider = new DefaultOAuthProvider(Url.getOAuthRequestTokenEndpoint(), Url.getOAuthAccessTokenEndpoint(),
				Url.getOAuthAuthorizeEndpoint());
		mRequestTokenParams = toParams(extra);
		final OAuthConsumer consumer = mConsumer;
		final OAuthProvider provider = mProvider;
		run(listener, new Step<String>() {
			public String run() throws OAuthException {
				return provider.retrieveRequestToken(consumer, Scheme.getAccessTokenScheme(), mRequestTokenParams);
			}
		});
	}

	@Override
	public void retrieveAccessToken(Map<String, String> extra, String redirectUrl,
			final OnOAuthResponseListener<Void> listener) {
		final String verifier = Uri.parse(redirectUrl).getQueryParameter("oauth_verifier");
		mAccessTokenParams = toParams(extra);
		final OAuthConsumer consumer = mConsumer;
		final OAuthProvider provider = mProvider;
		run(listener, new Step<Void>() {
			public Void run() throws OAuthException {
				if (provider == null) {
					throw new OAuthExpectationFailedException("No request token");
				}
				provider.retrieveAccessToken(consumer, verifier, mAccessTokenParams);
				mStorage.putString(LocalStorage.ACCESS_TOKEN, consumer.getToken());
				mStorage.putString(LocalStorage.ACCESS_TOKEN_SECRET, consumer.getTokenSecret());
				return null;
			}
		});
	}

	@Override
	public void clearRequestTokenParams() {
		mRequestTokenParams = null;
	}

	@Override
	public void clearAccessTokenParams() {
		mAccessTokenParams = null;
		mConsumer = null;
		mProvider = null;
	}

	@Override
	public void clearAccessToken() {
		mStorage.putString(LocalStorage.ACCESS_TOKEN, null);
		mStorage.putString(LocalStorage.ACCESS_TOKEN_SECRET, null);
	}

	private interface Step<T> {
		T run() throws OAuthException;
	}

	/** Runs the step on a worker thread and posts its result to the main looper. */
	private static <T> void run(final OnOAuthResponseListener<T> listener, final Step<T> step) {
		new Thread(new Runnable() {
			public void run() {
				try {
					final T result = step.run();
					Util.runOnUiThread(new Runnable() {
						public void run() {
							listener.onSuccess(result);
						}
					});
				} catch (final OAuthException e) {
					Util.runOnUiThread(new Runnable() {
						public void run() {
							listener.onFailure(e);
						}
					});
				}
			}
		}).start();
	}

	private static String[] toParams(Map<String, String> extra) {
		List<String> params = new ArrayList<String>();
		if (extra != null) {
			for (Map.Entry<String, String> param : extra.entrySet()) {
				params.add(param.getKey());
				params.add(param.getValue());
			}
		}
		return params.toArray(new String[0]);
	}
}
