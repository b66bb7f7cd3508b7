package net.talveren.asdk.core.request;

import java.util.Map;

import net.talveren.asdk.core.request.helper.MethodHelper;

/**
 * Requests whose answers are passed on as strings.
 */
public class JsonClient {
	/** An unsigned request; method 0 GET, 1 POST, 2 PUT, 3 DELETE. */
	public void http(String url, int method, Map<String, Object> params, boolean sync,
			OnResponseCallback<String> callback) {
		// Unsigned. The callback always gets the body decoded as UTF-8 text.
		new GreeRequest(url, MethodHelper.parseInt(method)).oauth(Constants.OAUTH_TYPE._NONE).sync(sync)
				.params(params).request(new StringConverter(), new ResponseHandler<String>(callback));
	}

	/** A signed request; method "get", "post", "put" or "delete". */
	public void oauth(String url, String method, Map<String, Object> params, boolean sync,
			OnResponseCallback<String> callback) {
		// Signed with the consumer key and the stored access token when sent.
		new GreeRequest(url, MethodHelper.parseString(method)).oauth(Constants.OAUTH_TYPE._3LEGGED).sync(sync)
				.params(params).request(new StringConverter(), new ResponseHandler<String>(callback));
	}
}
