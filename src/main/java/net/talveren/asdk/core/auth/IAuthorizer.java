package net.talveren.asdk.core.auth;

import android.content.Context;

import java.util.Map;

import net.talveren.asdk.api.auth.Authorizer;

/**
 * The OAuth client: the stored access token and the steps of getting one.
 */
public interface IAuthorizer {
	/**
	 * True once an access token is stored.
	 */
	boolean hasOAuthAccessToken();

	/** Runs the sequence for the grade (null: 0) and reports to the listener. */
	void authorize(Context context, String serviceCode, Authorizer.AuthorizeListener listener, Integer targetGrade);

	/** Gets a request token; success gives the authorize URL. */
	void retrieveRequestToken(Map<String, String> extra, AuthorizerCore.OnOAuthResponseListener<String> listener);

	/** Gets and stores the access token, with the verifier of the redirect URL. */
	void retrieveAccessToken(Map<String, String> extra, String redirectUrl,
			AuthorizerCore.OnOAuthResponseListener<Void> listener);

	/**
	 * Forgets the extra parameters of the request-token step.
	 */
	void clearRequestTokenParams();

	/**
	 * Also ends the flow: retrieveAccessToken fails until a new retrieveRequestToken.
	 */
	void clearAccessTokenParams();

	/** Forgets the stored access token. */
	void clearAccessToken();
}
