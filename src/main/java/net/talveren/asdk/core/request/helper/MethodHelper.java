/*
 * Maps an HTTP method name or a numeric code to one of four HTTP_METHOD constants, and throws
 * IllegalStateException for any other input.
 */
package net.talveren.asdk.core.request.helper;

import java.util.Locale;

import net.talveren.asdk.core.request.Constants.HTTP_METHOD;

public class MethodHelper {

	/**
	 * @return HTTP_METHOD
	 * @fn parseString
	 * @param(method) e.g. "get", "post", "put", "delete"
	 * @throws IllegalStateException
	 */
	public static HTTP_METHOD parseString(String method) {
		HTTP_METHOD httpMethod;
		// The name is lower-cased with Locale.US so that "GET" or "Get" also match regardless of
		// the device locale; method must be non-null.
		if ("get".equals(method.toLowerCase(Locale.US))) {
			httpMethod = HTTP_METHOD.GET;
		} else if ("post".equals(method.toLowerCase(Locale.US))) {
			httpMethod = HTTP_METHOD.POST;
		} else if ("put".equals(method.toLowerCase(Locale.US))) {
			httpMethod = HTTP_METHOD.PUT;
		} else if ("delete".equals(method.toLowerCase(Locale.US))) {
			httpMethod = HTTP_METHOD.DELETE;
		} else {
			throw new IllegalStateException();
		}
		return httpMethod;
	}

	/**
	 * @return HTTP_METHOD
	 * @fn parseInt
	 * @param(method) 0: GET, 1: POST, 2: PUT, 3: DELETE
	 * @throws IllegalStateException
	 */
	public static HTTP_METHOD parseInt(int method) {
		HTTP_METHOD httpMethod;
		// Codes run from 0 to 3 in the order GET, POST, PUT, DELETE; for example, 2 gives PUT,
		// while 4 or -1 throws.
		if (0 == method) {
			httpMethod = HTTP_METHOD.GET;
		} else if (1 == method) {
			httpMethod = HTTP_METHOD.POST;
		} else if (2 == method) {
			httpMethod = HTTP_METHOD.PUT;
		} else if (3 == method) {
			httpMethod = HTTP_METHOD.DELETE;
		} else {
			throw new IllegalStateException();
		}
		return httpMethod;
	}

}
