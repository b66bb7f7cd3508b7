/*
 * Sends one HTTP request with HttpURLConnection. The builder methods set signing, threading,
 * params and headers, then request calls execute, which runs send and gives the ResponseHolder, or
 * the exception, to the ResponseHandler. send puts params into the query or a form body, adds
 * stored cookies and extra headers, and may sign with the consumer key and the stored access
 * token. In async mode the network work runs on a new thread and the handler runs on the main
 * looper.
 */
package net.talveren.asdk.core.request;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.request.Constants.HTTP_METHOD;
import net.talveren.asdk.core.request.Constants.OAUTH_TYPE;
import net.talveren.asdk.core.storage.CookieStorage;
import net.talveren.asdk.core.storage.LocalStorage;
import net.talveren.asdk.core.util.CoreData;

import oauth.signpost.OAuth;
import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.http.HttpParameters;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

/**
 * One HTTP request to the platform. Redirects are never followed here.
 */
public class GreeRequest {
	private final String mUrl;
	private final HTTP_METHOD mMethod;
	/**
	 * _NONE by default, so a request is unsigned unless oauth(_3LEGGED) is set.
	 */
	private OAUTH_TYPE mOAuthType = OAUTH_TYPE._NONE;
	private boolean mSync;
	private Map<String, Object> mParams;
	private Map<String, String> mHeaders;

	public GreeRequest(String url, HTTP_METHOD method) {
		mUrl = url;
		mMethod = method;
	}

	public GreeRequest oauth(OAUTH_TYPE type) {
		mOAuthType = type;
		return this;
	}

	/** true: runs on the calling thread; false: on a worker, with the handler called on the main looper. */
	public GreeRequest sync(boolean sync) {
		mSync = sync;
		return this;
	}

	/** The query of GET and DELETE, the form body of POST and PUT. */
	public GreeRequest params(Map<String, Object> params) {
		mParams = params;
		return this;
	}

	public GreeRequest headers(Map<String, String> headers) {
		mHeaders = headers;
		return this;
	}

	public void request(final StringConverter converter, final ResponseHandler<String> handler) {
		if (mSync) {
			execute(converter, handler, null);
			return;
		}
		// Created on the calling thread but bound to the main looper, so it works even when the
		// caller has no looper.
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				execute(converter, handler, mainHandler);
			}
		}).start();
	}

	private void execute(StringConverter converter, final ResponseHandler<String> handler, Handler mainHandler) {
		Runnable result;
		// Any exception from send becomes onFailure with status 0 and no headers. The handler call
		// itself runs outside this try, so its own exceptions are not caught here.
		try {
			final ResponseHolder<String> holder = send(converter);
			result = new Runnable() {
				@Override
				public void run() {
					handler.onResponse(holder);
				}
			};
		} catch (final Exception e) {
			result = new Runnable() {
				@Override
				public void run() {
					handler.onFailure(0, null, null, e.toString());
				}
			};
		}
		if (mainHandler == null) {
			result.run();
		} else {
			mainHandler.post(result);
		}
	}

	private ResponseHolder<String> send(StringConverter converter) throws Exception {
		String query = encode(mParams);
		boolean hasBody = mMethod == HTTP_METHOD.POST || mMethod == HTTP_METHOD.PUT;
		String url = mUrl;
		// Example: url "/x?a=1" with params {b=2} becomes "/x?a=1&b=2"; POST and PUT keep the URL
		// as given and send the query as the body.
		if (!hasBody && query.length() > 0) {
			url += (url.contains("?") ? "&" : "?") + query;
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// A 3xx is returned as the response rather than followed, so ResponseHandler reports it as
		// a failure.
		connection.setInstanceFollowRedirects(false);
		connection.setRequestMethod(mMethod.name());
		String cookie = CookieStorage.getCookie(url);
		if (cookie != null) {
			connection.setRequestProperty("Cookie", cookie);
		}
		if (mHeaders != null) {
			for (Map.Entry<String, String> header : mHeaders.entrySet()) {
				connection.setRequestProperty(header.getKey(), header.getValue());
			}
		}
		if (mOAuthType == OAUTH_TYPE._3LEGGED) {
			DefaultOAuthConsumer consumer = new DefaultOAuthConsumer(CoreData.get("consumerKey"),
					CoreData.get("consumerSecret"));
			LocalStorage storage = Injector.getInstance(LocalStorage.class);
			consumer.setTokenWithSecret(storage.getString(LocalStorage.ACCESS_TOKEN),
					storage.getString(LocalStorage.ACCESS_TOKEN_SECRET));
			if (hasBody) {
				// Signpost cannot read a connection's body: the form is signed as additional parameters.
				HttpParameters form = new HttpParameters();
				form.putAll(OAuth.decodeForm(query), true);
				consumer.setAdditionalParameters(form);
			}
			// Signing comes after the method and headers and before getOutputStream, because
			// request properties cannot be set once the connection is open.
			consumer.sign(connection);
		}
		if (hasBody) {
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setDoOutput(true);
			OutputStream out = connection.getOutputStream();
			out.write(query.getBytes(StandardCharsets.UTF_8));
			out.close();
		}
		int status = connection.getResponseCode();
		// For 4xx and 5xx, getInputStream throws, so the error stream is read instead; it may be
		// null, which leaves the body empty.
		InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;) {
				body.write(buffer, 0, n);
			}
			in.close();
		}
		List<Header> headers = new ArrayList<Header>();
		for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
			// HttpURLConnection lists the status line under a null key; skipping it keeps only
			// named fields.
			if (field.getKey() != null) {
				for (String value : field.getValue()) {
					headers.add(new BasicHeader(field.getKey(), value));
				}
			}
		}
		connection.disconnect();
		return new ResponseHolder<String>(status, headers.toArray(new Header[0]), converter.convert(body.toByteArray()));
	}

	/**
	 * Example: {a=1, b="x y"} gives "a=1&b=x+y" in the map's iteration order, and a null value
	 * becomes the text "null"; null params give "".
	 */
	private static String encode(Map<String, Object> params) throws IOException {
		StringBuilder query = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, Object> param : params.entrySet()) {
				if (query.length() > 0) {
					query.append('&');
				}
				query.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
			}
		}
		return query.toString();
	}
}
