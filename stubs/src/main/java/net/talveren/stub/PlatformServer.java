/*
 * STAND-IN: a small replacement for the platform's server, for the example and the tests.
 * It listens on 127.0.0.1, answers from what it is sent, keeps its state in memory, checks no
 * signature and tells users apart by their oauth_token.
 */
package net.talveren.stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PlatformServer {
	/** One request as it arrived. */
	public static class Received {
		public final String method;
		public final String uri;
		public final Map<String, String> params;
		public final Map<String, List<String>> headers;

		Received(String method, String uri, Map<String, String> params, Map<String, List<String>> headers) {
			this.method = method;
			this.uri = uri;
			this.params = params;
			this.headers = headers;
		}
	}

	private static final Pattern OAUTH_PARAM = Pattern.compile("(oauth_[a-z_]+)=\"([^\"]*)\"");

	/** Every request, oldest first. */
	public final List<Received> received = Collections.synchronizedList(new ArrayList<Received>());
	private final HttpServer mServer;
	/** The users' ids by the access tokens issued to them. */
	private final Map<String, String> mUsers = new HashMap<String, String>();
	/** The users holding a transaction lock (billing). */
	private final Set<String> mLocks = new HashSet<String>();
	/** The app's product titles by product id, for /product/@app; tests fill it. */
	public final Map<String, String> products = Collections.synchronizedMap(new HashMap<String, String>());
	/** The oauth_callback of each request token, and the verifier of each authorized one. */
	private final Map<String, String> mRequestTokens = new HashMap<String, String>();
	private final Map<String, String> mVerifiers = new HashMap<String, String>();

	private PlatformServer(int port) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (RuntimeException e) {
				reply(exchange, 500, "{\"error\":\"" + e + "\"}");
			} finally {
				exchange.close();
			}
		});
		mServer.start();
	}

	/** @param port 0 for any free port */
	public static PlatformServer start(int port) throws IOException {
		return new PlatformServer(port);
	}

	public String getUrl() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
	}

	public static void main(String[] args) throws IOException {
		PlatformServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("Platform server stand-in at " + server.getUrl());
	}

	/** The last request whose path starts with the prefix, or null. */
	public Received last(String pathPrefix) {
		synchronized (received) {
			for (int i = received.size() - 1; i >= 0; i--) {
				if (received.get(i).uri.startsWith(pathPrefix)) {
					return received.get(i);
				}
			}
		}
		return null;
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> params = new HashMap<String, String>();
		parse(exchange.getRequestURI().getRawQuery(), params);
		parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), params);
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		if (authorization != null) {
			Matcher matcher = OAUTH_PARAM.matcher(authorization);
			while (matcher.find()) {
				params.put(matcher.group(1), URLDecoder.decode(matcher.group(2), StandardCharsets.UTF_8));
			}
		}
		received.add(new Received(exchange.getRequestMethod(), exchange.getRequestURI().toString(), params,
				new HashMap<String, List<String>>(exchange.getRequestHeaders())));
		String action = params.get("action");

		if (path.equals("/id/") && "enter_as_lite_user_without_ui".equals(action)) {
			exchange.getResponseHeaders().add("Set-Cookie", "session=" + UUID.randomUUID());
			redirect(exchange, "greeapp" + params.get("app_id") + "://start-authorization");
		// sign-in paths
		} else if (path.equals("/id/oauth/request_token")) {
			String token = UUID.randomUUID().toString();
			mRequestTokens.put(token, params.get("oauth_callback"));
			reply(exchange, 200, "oauth_token=" + token + "&oauth_token_secret=" + UUID.randomUUID()
					+ "&oauth_callback_confirmed=true");
		} else if (path.equals("/id/oauth/authorize")) {
			String token = params.get("oauth_token");
			String callback = mRequestTokens.get(token);
			if (callback == null) {
				reply(exchange, 401, "{\"error\":\"unknown request token\"}");
			} else {
				String verifier = UUID.randomUUID().toString();
				mVerifiers.put(token, verifier);
				// An OAuth provider lets the user approve the request token before this redirect;
				// here every known token is approved at once, with no page.
				redirect(exchange, callback + "?oauth_token=" + token + "&oauth_verifier=" + verifier);
			}
		} else if (path.equals("/id/oauth/access_token")) {
			String verifier = mVerifiers.remove(params.get("oauth_token"));
			mRequestTokens.remove(params.get("oauth_token"));
			if (verifier == null || !verifier.equals(params.get("oauth_verifier"))) {
				reply(exchange, 401, "{\"error\":\"not authorized\"}");
			} else {
				String token = UUID.randomUUID().toString();
				mUsers.put(token, String.valueOf(mUsers.size() + 1));
				reply(exchange, 200, "oauth_token=" + token + "&oauth_token_secret=" + UUID.randomUUID());
			}
		} else if (path.equals("/api/rest/people/@me/@self")) {
			String user = userOf(params);
			if (user == null) {
				reply(exchange, 401, "{\"error\":\"unknown token\"}");
			} else {
				reply(exchange, 200, "{\"entry\":{\"id\":\"" + user + "\",\"nickname\":\"user" + user
						+ "\",\"userGrade\":\"1\"}}");
			}

		// terms path
		} else if (path.equals("/id/") && "term_per_app_instance".equals(action)) {
			// The latest terms are version 2.
			String result = "2".equals(params.get("latest_version_agreed")) ? "ok" : "not_agreed";
			reply(exchange, 200, "{\"result\":\"" + result + "\",\"latest_version\":\"2\",\"latest_tos_url\":\""
					+ getUrl() + "/tos\"}");
		} else if (path.equals("/tos")) {
			// Its agree link is for the app that last sent its app_id or its scheme (a request token's oauth_callback).
			String scheme = "greeapp";
			synchronized (received) {
				for (Received request : received) {
					scheme = request.params.containsKey("app_id") ? "greeapp" + request.params.get("app_id") : scheme;
					String callback = request.params.getOrDefault("oauth_callback", "");
					scheme = callback.contains("://") ? callback.substring(0, callback.indexOf("://")) : scheme;
				}
			}
			byte[] page = ("<html><body><p>Terms of use, version 2</p><a href=\"" + scheme
					+ "://agree_tos?latest_version_agreed=2\">Agree</a></body></html>")
					.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);

		// friend-code paths
		} else if (path.startsWith("/api/rest/friendcode/@me/")) {
			friendCode(exchange, path.substring(25), params);

		// billing paths
		} else if (path.equals("/api/rest/userstatus/@me/@self")) {
			// The status check takes the user's transaction lock; while it is held the status is negative.
			String user = userOf(params);
			reply(exchange, 200, mLocks.add(user) ? "{\"entry\":{\"user_id\":\"" + user + "\",\"user_status\":\"0\"}}"
					: "{\"entry\":{\"user_id\":\"" + user + "\",\"user_status\":\"-1\",\"title\":\"Purchase in progress\","
							+ "\"message\":\"An earlier purchase is not finished.\"}}");
		} else if (path.startsWith("/api/rest/transactionlock/") && exchange.getRequestMethod().equals("DELETE")) {
			mLocks.remove(userOf(params));
			reply(exchange, 200, "{\"entry\":{}}");
		} else if (path.equals("/api/rest/payment/commit")) {
			// Code -3 rejects a receipt with an order bought for another user; else the lock is released.
			String user = userOf(params);
			StringBuilder committed = new StringBuilder("committed");
			int code = 0;
			for (JsonElement order : JsonParser.parseString(params.get("signed_data"))
					.getAsJsonObject().getAsJsonArray("orders")) {
				code = order.getAsJsonObject().get("developerPayload").getAsString().equals(user) ? code : -3;
				committed.append(' ').append(order.getAsJsonObject().get("orderId").getAsString());
			}
			if (code == 0) {
				mLocks.remove(user);
			}
			reply(exchange, 200, "{\"entry\":{\"code\":" + code + ",\"message\":\""
					+ (code == 0 ? committed : "rejected") + "\"}}");
		} else if (path.equals("/api/rest/product/@app")) {
			StringBuilder entry = new StringBuilder();
			for (Map.Entry<String, String> product : products.entrySet()) {
				entry.append(entry.length() == 0 ? "" : ",").append("{\"productId\":\"").append(product.getKey())
						.append("\",\"title\":\"").append(product.getValue()).append("\"}");
			}
			reply(exchange, 200, "{\"entry\":[" + entry + "]}");

		} else if (path.equals("/api/rest/generateuuid")) {
			reply(exchange, 200, "{\"entry\":{\"uuid\":\"" + UUID.randomUUID() + "\"}}");
		} else {
			reply(exchange, 404, "{\"error\":\"not found\"}");
		}
	}

	/** Friend codes: each user's [code, expire_time]; the owner whose code each user verified. */
	private final Map<String, String[]> mCodes = new HashMap<String, String[]>();
	private final Map<String, String> mOwners = new LinkedHashMap<String, String>();

	private void friendCode(HttpExchange exchange, String target, Map<String, String> params) throws IOException {
		String user = userOf(params);
		String method = exchange.getRequestMethod();
		if (user == null) {
			reply(exchange, 401, "{\"error\":\"unauthorized\"}");
		} else if (target.equals("@verify")) {
			String owner = null;
			for (Map.Entry<String, String[]> code : mCodes.entrySet()) {
				if (code.getValue()[0].equals(params.get("code"))) {
					owner = code.getKey();
				}
			}
			if (owner == null) {
				reply(exchange, 404, "{\"error\":\"no such code\"}");
			} else {
				mOwners.put(user, owner);
				reply(exchange, 200, "{}");
			}
		} else if (target.equals("@owner")) {
			String owner = mOwners.get(user);
			reply(exchange, owner == null ? 404 : 200, owner == null ? "{\"error\":\"no owner\"}"
					: "{\"entry\":{\"user_id\":\"" + owner + "\"}}");
		} else if (target.equals("@friends")) {
			List<String> friends = new ArrayList<String>();
			for (Map.Entry<String, String> owner : mOwners.entrySet()) {
				if (owner.getValue().equals(user)) {
					friends.add("{\"user_id\":\"" + owner.getKey() + "\"}");
				}
			}
			int start = Integer.parseInt(params.get("startIndex"));
			List<String> page = friends.subList(Math.min(start - 1, friends.size()),
					Math.min(start - 1 + Integer.parseInt(params.get("count")), friends.size()));
			reply(exchange, 200, "{\"startIndex\":" + start + ",\"itemsPerPage\":" + page.size() + ",\"totalResults\":"
					+ friends.size() + ",\"entry\":[" + String.join(",", page) + "]}");
		} else {
			if (method.equals("POST")) {
				mCodes.put(user, new String[] { UUID.randomUUID().toString().substring(0, 8),
						params.getOrDefault("expire_time", "") });
			} else if (method.equals("DELETE")) {
				mCodes.remove(user);
			}
			String[] code = mCodes.get(user);
			reply(exchange, 200, "{\"entry\":" + (code == null ? "null"
					: "{\"code\":\"" + code[0] + "\",\"expire_time\":\"" + code[1] + "\"}") + "}");
		}
	}

	/** The signed-in user of a signed request, or null. */
	private String userOf(Map<String, String> params) {
		return mUsers.get(params.get("oauth_token"));
	}

	private static void redirect(HttpExchange exchange, String location) throws IOException {
		exchange.getResponseHeaders().add("Location", location);
		exchange.sendResponseHeaders(302, -1);
	}

	private static void reply(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static void parse(String query, Map<String, String> params) {
		if (query == null || query.isEmpty()) {
			return;
		}
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
