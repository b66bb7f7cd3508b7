/*
 * Receives a request's outcome: onSuccess gets the converted body, onFailure gets the body text or
 * an error reason.
 */
package net.talveren.asdk.core.request;

import org.apache.http.HeaderIterator;

public interface OnResponseCallback<T> {
	void onSuccess(int responseCode, HeaderIterator headers, T response);

	void onFailure(int responseCode, HeaderIterator headers, String response);
}
