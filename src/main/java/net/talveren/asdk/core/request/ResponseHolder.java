package net.talveren.asdk.core.request;

import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.message.BasicHeaderIterator;

/**
 * One answer: its status, headers and converted body.
 */
public class ResponseHolder<T> {
	protected int mStatusCode;
	protected Header[] mHeaders;
	protected T mResponse;

	public ResponseHolder(int statusCode, Header[] headers, T response) {
		mStatusCode = statusCode;
		mHeaders = headers;
		mResponse = response;
	}

	public ResponseHolder(ResponseHolder<T> holder) {
		// The copy shares the header array and the response object with the original.
		this(holder.mStatusCode, holder.mHeaders, holder.mResponse);
	}

	/** @return a new iterator over the headers on every call */
	public HeaderIterator getHeaderIterator() {
		// A null name makes the iterator return every header.
		return new BasicHeaderIterator(mHeaders, null);
	}
}
