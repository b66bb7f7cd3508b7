/*
 * Robolectric tests of sign-in. They cover lite sign-in, a denied OAuth callback, the mapping from
 * grade to sequence, relogin through the terms dialog, a redirect with no Location header, and
 * failures before any token is stored. Each test starts its own PlatformServer, which tearDown
 * stops. Outcomes are collected as words in mResults through mListener, which the authorize helper
 * wraps as an AuthorizeListener for IAuthorizer. Token state is read from LocalStorage.
 */
package net.talveren.asdk.core.auth.sequence;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import net.talveren.asdk.TestPlatform;
import net.talveren.asdk.api.auth.Authorizer;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.auth.IAuthorizer;
import net.talveren.asdk.core.auth.OAuthNormalDao;
import net.talveren.asdk.core.auth.OAuthResponseRedirectActivity;
import net.talveren.asdk.core.auth.SetupActivity;
import net.talveren.asdk.core.auth.UserInfoUpdater;
import net.talveren.asdk.core.storage.LocalStorage;
import net.talveren.asdk.core.tou.ConstString;
import net.talveren.asdk.core.tou.TermsOfUseDialog;
import net.talveren.asdk.core.util.CoreData;
import net.talveren.stub.PlatformServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
	private final Application mApp = RuntimeEnvironment.getApplication();
	private final List<String> mResults = new ArrayList<String>();
	/**
	 * Outcomes are appended in arrival order, so a test can check for exactly one result or for a
	 * sequence such as error then cancel.
	 */
	private final SetupActivity.SetupListener mListener = new SetupActivity.SetupListener() {
		public void onSuccess() {
			mResults.add("success");
		}

		public void onCancel() {
			mResults.add("cancel");
		}

		public void onError() {
			mResults.add("error");
		}
	};
	private PlatformServer mServer;

	@After
	public void tearDown() {
		mServer.stop();
	}

	private String token() {
		return Injector.getInstance(LocalStorage.class).getString(LocalStorage.ACCESS_TOKEN);
	}

	private void authorize(String serviceCode, int grade) {
		Injector.getInstance(IAuthorizer.class).authorize(mApp, serviceCode, new Authorizer.AuthorizeListener() {
			public void onAuthorized() {
				mListener.onSuccess();
			}

			public void onCancel() {
				mListener.onCancel();
			}

			public void onError() {
				mListener.onError();
			}
		}, grade);
	}

	/** Opens the SetupActivity that was started and waits for its page. */
	private WebView openSetup() {
		// Takes the next activity started on the application, so authorize must already have
		// started SetupActivity.
		Intent intent = shadowOf(mApp).getNextStartedActivity();
		ViewGroup content = Robolectric.buildActivity(SetupActivity.class, intent).setup().get()
				.findViewById(android.R.id.content);
		// The first child of the content view is taken to be the sign-in WebView.
		WebView view = (WebView) content.getChildAt(0);
		// The page loads asynchronously, so wait until some URL has been loaded.
		TestPlatform.await(() -> shadowOf(view).getLastLoadedUrl() != null);
		return view;
	}

	@Test
	public void liteSignInStoresTokenAndUserThenSucceedsAtOnce() throws Exception {
		mServer = TestPlatform.start();
		TestPlatform.signIn();
		assertNotNull(token());
		// The first user the server creates gets id 1.
		assertEquals("1", UserInfoUpdater.getUserId());
		// The access token request carried the OAuth verifier.
		assertNotNull(mServer.last("/id/oauth/access_token").params.get("oauth_verifier"));
		PlatformServer.Received last = mServer.last("/id/oauth");
		TestPlatform.signIn();
		// A second sign-in with a stored token and agreed terms makes no OAuth request: the last
		// /id/oauth record is still the same object.
		assertSame(last, mServer.last("/id/oauth"));
	}

	@Test
	public void deniedRedirectEndsInError() throws Exception {
		mServer = TestPlatform.start();
		OAuthNormalDao dao = Injector.getInstance(OAuthNormalDao.class);
		dao.initalize(Injector.getInstance(IAuthorizer.class), mApp, mListener);
		dao.setRedircetToSetupActivity(false);
		// A denied=1 callback on the get-accesstoken URL must end in error without any OAuth
		// request to the server.
		Robolectric.buildActivity(OAuthResponseRedirectActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("greeapp1234://get-accesstoken?denied=1"))).setup();
		TestPlatform.await(() -> !mResults.isEmpty());
		assertEquals("[error]", mResults.toString());
		assertNull(mServer.last("/id/oauth"));
	}

	@Test
	public void gradesGiveTheirSequencesAndServiceCodeReachesTheAuthorizePage() throws Exception {
		mServer = TestPlatform.start();
		// Grade 1 gives the lite sequence, 2 normal, -2 relogin and 0 dialog.
		assertTrue(AuthorizeSequenceFactory.getExecuter(mApp, null, 1) instanceof LiteUserSequence);
		assertTrue(AuthorizeSequenceFactory.getExecuter(mApp, null, 2) instanceof NormalUserSequence);
		assertTrue(AuthorizeSequenceFactory.getExecuter(mApp, null, -2) instanceof ReloginSequence);
		assertTrue(AuthorizeSequenceFactory.getExecuter(mApp, null, 0) instanceof DialogSequence);
		// Grade 2 opens SetupActivity, and the service code ends the authorize URL as
		// service_code=invite.
		authorize("invite", 2);
		String page = shadowOf(openSetup()).getLastLoadedUrl();
		assertTrue(page, page.startsWith(mServer.getUrl() + "/id/oauth/authorize?oauth_token="));
		assertTrue(page, page.endsWith("&service_code=invite"));
	}

	@Test
	public void reloginLeavesANewTokenOnceTheTermsClose() throws Exception {
		mServer = TestPlatform.start();
		TestPlatform.signIn();
		String old = token();
		// Clearing the agreed terms version makes relogin show the terms dialog before it
		// finishes.
		Injector.getInstance(LocalStorage.class).putString(ConstString.GREE_TOS_LATEST_VERSION_AGREED, null);
		authorize(null, -2);
		// Relogin removes the old token at once, before any page loads.
		assertNull(token());
		WebView view = openSetup();
		// The page is fetched by hand without following redirects, to read the Location the
		// WebView would be sent to.
		HttpURLConnection connection = (HttpURLConnection) new URL(shadowOf(view).getLastLoadedUrl())
				.openConnection();
		connection.setInstanceFollowRedirects(false);
		String location = connection.getHeaderField("Location");
		// The WebView client must take over that Location, which carries the sign-in forward.
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, location));
		TestPlatform.await(() -> ShadowDialog.getLatestDialog() != null);
		// Gives background work time, then runs queued main-thread tasks, so an early result would
		// show up before the check below.
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[]", mResults.toString());
		WebView terms = ((TermsOfUseDialog) ShadowDialog.getLatestDialog()).getWebView();
		// Agreeing to terms version 2 closes the dialog and lets relogin report success.
		shadowOf(terms).getWebViewClient().shouldOverrideUrlLoading(terms, "greeapp1234://agree_tos?latest_version_agreed=2");
		TestPlatform.await(() -> !mResults.isEmpty());
		assertEquals("[success]", mResults.toString());
		assertNotNull(token());
		// The new token differs from the one held before relogin.
		assertNotEquals(old, token());
	}

	@Test
	public void redirectWithoutLocationFailsWith412() throws Exception {
		mServer = TestPlatform.start();
		HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Answers every path with 302 and no Location header.
		other.createContext("/", exchange -> {
			exchange.sendResponseHeaders(302, -1);
			exchange.close();
		});
		other.start();
		// An anonymous subclass sets the inherited mListener in an instance initializer before
		// authorize runs.
		new LiteUserSequence(mApp, null) {
			{
				mListener = SignInTest.this.mListener;
			}
		}.authorize("http://127.0.0.1:" + other.getAddress().getPort() + "/");
		TestPlatform.await(() -> !mResults.isEmpty());
		other.stop(0);
		assertEquals("[error]", mResults.toString());
		// The first ResponseHandler log message contains the 412 status.
		assertTrue(ShadowLog.getLogsForTag("ResponseHandler").get(0).msg.contains("412"));
	}

	@Test
	public void failedUuidRequestAndNoNetworkWithOptOut() throws Exception {
		mServer = TestPlatform.start();
		// Pointing the secure base at a path the server does not serve makes the UUID request
		// fail, so lite sign-in ends in error with no token.
		CoreData.put("secureServerUrl", mServer.getUrl() + "/none");
		authorize(null, 1);
		TestPlatform.await(() -> !mResults.isEmpty());
		assertEquals("[error]", mResults.toString());
		assertNull(token());

		// With opt-out allowed and no active network, authorize reports cancel before it returns
		// and sends no request.
		CoreData.put("enableOptOut", "true");
		shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		int requests = mServer.received.size();
		authorize(null, 1);
		assertEquals("[error, cancel]", mResults.toString());
		assertEquals(requests, mServer.received.size());
	}
}
