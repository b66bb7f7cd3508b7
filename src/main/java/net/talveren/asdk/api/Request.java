/*
 * Sends an OAuth 3-legged signed request for an API action. The secure flag picks the secure
 * endpoint, and the given method, params, headers and sync flag are passed through; the body is
 * converted to a string and handed to the callback.
 */
package net.talveren.asdk.api;

import java.util.Map;

import net.talveren.asdk.core.request.Constants;
import net.talveren.asdk.core.request.GreeRequest;
import net.talveren.asdk.core.request.OnResponseCallback;
import net.talveren.asdk.core.request.ResponseHandler;
import net.talveren.asdk.core.request.StringConverter;
import net.talveren.asdk.core.request.helper.MethodHelper;
import net.talveren.asdk.core.util.Url;

/**
 * Signed requests to the platform's REST API.
 */
public class Request {
	public void oauthGree(String action, String method, Map<String, Object> params,
			Map<String, String> headers, boolean sync, boolean secure, OnResponseCallback<String> callback) {
		String url = secure ? Url.getSecureApiEndpointWithAction(action) : Url.getApiEndpointWithAction(action);
		// MethodHelper.parseString turns the lower-case names that callers pass, such as "get",
		// "post" or "delete", into the request method.
		new GreeRequest(url, MethodHelper.parseString(method)).oauth(Constants.OAUTH_TYPE._3LEGGED)
				.sync(sync).params(params).headers(headers)
				.request(new StringConverter(), new ResponseHandler<String>(callback));
	}
}
