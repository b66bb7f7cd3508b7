/*
 * Routes a ResponseHolder to the callback by status, and turns send errors into callback failures.
 */
package net.talveren.asdk.core.request;

import net.talveren.asdk.core.GLog;

import org.apache.http.HeaderIterator;

/**
 * Passes an answer to the callback: 2xx as success, anything else as failure.
 */
public class ResponseHandler<T> {
	private static final String TAG = ResponseHandler.class.getSimpleName();

	private final OnResponseCallback<T> mCallback;

	public ResponseHandler(OnResponseCallback<T> callback) {
		mCallback = callback;
	}

	public void onResponse(ResponseHolder<T> holder) {
		// Only 200 to 299 counts as success; a 302, for example, reaches onFailure, since
		// redirects are not followed.
		if (holder.mStatusCode >= 200 && holder.mStatusCode < 300) {
			mCallback.onSuccess(holder.mStatusCode, holder.getHeaderIterator(), holder.mResponse);
		} else {
			mCallback.onFailure(holder.mStatusCode, holder.getHeaderIterator(),
					holder.mResponse == null ? null : holder.mResponse.toString());
		}
	}

	public void onFailure(int statusCode, HeaderIterator headers, String response, String reason) {
		GLog.w(TAG, "Request failed (" + statusCode + "): " + reason);
		// When there is no response body, the reason text (an exception's toString from
		// GreeRequest) is passed as the response.
		mCallback.onFailure(statusCode, headers, response != null ? response : reason);
	}
}
