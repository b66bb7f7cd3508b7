package net.talveren.asdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.talveren.asdk.api.GreePlatform;
import net.talveren.asdk.api.auth.Authorizer;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.storage.LocalStorage;
import net.talveren.asdk.core.tou.ConstString;
import net.talveren.stub.PlatformServer;

import org.robolectric.RuntimeEnvironment;

/** Test helper: starts the server stand-in and the platform pointed at it. */
public class TestPlatform {
	/** @param settings extra settings as key, value, key, value... */
	public static PlatformServer start(String... settings) throws IOException {
		PlatformServer server = PlatformServer.start(0);
		Map<String, String> map = new HashMap<String, String>();
		map.put("applicationId", "1234");
		map.put("consumerKey", "key");
		map.put("consumerSecret", "secret");
		map.put("serverUrl", server.getUrl());
		map.put("enableOptOut", "false");
		// Pairs are read two at a time, so an odd count throws. Later pairs override the defaults
		// above.
		for (int i = 0; i < settings.length; i += 2) {
			map.put(settings[i], settings[i + 1]);
		}
		// The platform is initialized only after every setting is merged.
		GreePlatform.initialize(RuntimeEnvironment.getApplication(), map);
		return server;
	}

	/** Runs the main looper until the condition holds (at most 10 s). */
	public static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			// Idling runs tasks posted to the main looper, where callbacks land. Yielding lets
			// worker threads move on.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.yield();
		}
	}

	/** Stores the user's agreement to the latest terms (the stand-in's version 2), for tests not about the terms. */
	public static void agreeToTerms() {
		Injector.getInstance(LocalStorage.class).putString(ConstString.GREE_TOS_LATEST_VERSION_AGREED, "2");
	}

	/** Signs in as a lite user who has agreed to the terms and waits for onAuthorized. */
	public static void signIn() {
		agreeToTerms();
		// An array lets the anonymous listener set a flag that the lambda below reads.
		final boolean[] done = new boolean[1];
		// Grade 1 selects the lite-user sequence.
		Authorizer.authorize(RuntimeEnvironment.getApplication(), 1, new Authorizer.AuthorizeListener() {
			public void onAuthorized() {
				done[0] = true;
			}

			public void onCancel() {
				// This is thrown on the main looper while await idles it, so it fails the calling
				// test.
				throw new AssertionError("sign-in cancelled");
			}

			public void onError() {
				throw new AssertionError("sign-in failed");
			}
		});
		await(() -> done[0]);
	}
}
