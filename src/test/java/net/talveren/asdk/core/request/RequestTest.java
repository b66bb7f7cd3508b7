/*
 * Robolectric tests of the request layer against the PlatformServer. They cover MethodHelper
 * parsing verb names and numbers, an unsigned GET through JsonClient.http, a redirect handled by
 * GreeRequest with a custom ResponseHandler, and a signed JsonClient.oauth call. mCallback records
 * each outcome as the status plus the body on success, or as failure plus the status.
 */
package net.talveren.asdk.core.request;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import net.talveren.asdk.TestPlatform;
import net.talveren.asdk.core.request.helper.MethodHelper;
import net.talveren.asdk.core.storage.CookieStorage;
import net.talveren.asdk.core.util.Url;
import net.talveren.stub.PlatformServer;

import org.apache.http.HeaderIterator;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RequestTest {
	private PlatformServer mServer;
	private final List<String> mResults = new ArrayList<String>();

	private final OnResponseCallback<String> mCallback = new OnResponseCallback<String>() {
		public void onSuccess(int status, HeaderIterator headers, String response) {
			mResults.add(status + " " + response);
		}

		public void onFailure(int status, HeaderIterator headers, String response) {
			mResults.add("failure " + status);
		}
	};

	@Before
	public void setUp() throws Exception {
		mServer = TestPlatform.start();
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	@Test
	public void methodHelperRejectsUnknownVerbsAndNumbers() {
		// Name parsing ignores case and the number 2 maps to PUT; an unknown name such as patch or
		// the number 4 throws IllegalStateException.
		assertEquals(Constants.HTTP_METHOD.DELETE, MethodHelper.parseString("Delete"));
		assertEquals(Constants.HTTP_METHOD.PUT, MethodHelper.parseInt(2));
		assertThrows(IllegalStateException.class, () -> MethodHelper.parseString("patch"));
		assertThrows(IllegalStateException.class, () -> MethodHelper.parseInt(4));
	}

	@Test
	public void unsignedGetReachesTheServerOnAWorker() {
		// With false the result arrives later on a worker, so the test waits; the later calls pass
		// true and read the server straight after.
		new JsonClient().http(Url.getApiEndpointWithAction("/generateuuid"), 0, null, false, mCallback);
		TestPlatform.await(() -> !mResults.isEmpty());
		assertTrue(mResults.get(0), mResults.get(0).startsWith("200 {\"entry\":{\"uuid\""));
		// The unsigned call sent no Authorization header.
		assertNull(mServer.last("/api/rest/generateuuid").headers.get("Authorization"));
	}

	@Test
	public void redirectIsNotFollowedAndItsCookieGoesBack() {
		final List<String> locations = new ArrayList<String>();
		// sync(true) runs the request on this thread, so every result is ready when request
		// returns.
		new GreeRequest(Url.getEnterAsLiteUserWithoutUI(), Constants.HTTP_METHOD.GET).sync(true)
				.request(new StringConverter(), new ResponseHandler<String>(mCallback) {
					@Override
					public void onResponse(ResponseHolder<String> holder) {
						// The headers are read twice, each time with a fresh iterator from the
						// holder, so two matches show that getHeaderIterator starts over on every
						// call.
						for (int i = 0; i < 2; i++) {
							HeaderIterator it = holder.getHeaderIterator();
							while (it.hasNext()) {
								org.apache.http.Header header = it.nextHeader();
								if (header.getName().equals("Location")) {
									locations.add(header.getValue());
								}
							}
						}
						// The session cookie from the 302 is stored before the default handling,
						// which reports it as failure 302.
						CookieStorage.setCookie(holder.getHeaderIterator());
						super.onResponse(holder);
					}
				});
		assertEquals("greeapp1234://start-authorization", locations.get(0));
		assertEquals(2, locations.size());
		assertEquals("failure 302", mResults.get(0));
		// Only one request reached the server, so the redirect to the app scheme was not followed.
		assertEquals(1, mServer.received.size());

		new JsonClient().http(Url.getApiEndpointWithAction("/generateuuid"), 0, null, true, mCallback);
		// The cookie stored from the redirect is sent with the next request.
		String cookie = mServer.last("/api/rest/generateuuid").headers.get("Cookie").get(0);
		assertTrue(cookie, cookie.startsWith("session="));
	}

	@Test
	public void signedRequestCarriesOAuthHeader() {
		// Signed with the consumer key from the TestPlatform settings, so the header must start
		// with OAuth and carry that key and a signature.
		new JsonClient().oauth(Url.getApiEndpointWithAction("/generateuuid"), "get", null, true, mCallback);
		String authorization = mServer.last("/api/rest/generateuuid").headers.get("Authorization").get(0);
		assertTrue(authorization, authorization.startsWith("OAuth "));
		assertTrue(authorization, authorization.contains("oauth_consumer_key=\"key\""));
		assertTrue(authorization, authorization.contains("oauth_signature="));
	}
}
