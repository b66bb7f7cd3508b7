/*
 * Tests the terms-of-use flow against a PlatformServer started before and stopped after each test.
 * The dialog's web client intercepts the app-scheme agree link, stores the agreed version in
 * LocalStorage and dismisses the dialog. LatestTermsOfUse asks the server's /id/ terms action,
 * which answers ok only when the request carries latest_version_agreed=2. The helpers read the
 * stored version, show a dialog on /tos, pass a URL to the dialog's WebViewClient, and record each
 * load outcome in mResults, so one assertion can check a whole sequence.
 */
package net.talveren.asdk.core.tou;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import net.talveren.asdk.TestPlatform;
import net.talveren.asdk.api.auth.Authorizer;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.storage.LocalStorage;
import net.talveren.asdk.core.util.CoreData;
import net.talveren.stub.PlatformServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TermsOfUseTest {
	private PlatformServer mServer;
	/**
	 * Shared by the load callbacks and the authorize listener. JUnit builds a new test instance
	 * for each test, so each test starts with an empty list.
	 */
	private final List<String> mResults = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		mServer = TestPlatform.start();
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	private String agreed() {
		return Injector.getInstance(LocalStorage.class).getString(ConstString.GREE_TOS_LATEST_VERSION_AGREED);
	}

	private TermsOfUseDialog showDialog() {
		TermsOfUseDialog dialog = new TermsOfUseDialog(RuntimeEnvironment.getApplication(), mServer.getUrl() + "/tos");
		dialog.show();
		return dialog;
	}

	/**
	 * True means the dialog handled the URL itself instead of letting the WebView load it.
	 */
	private static boolean open(TermsOfUseDialog dialog, String url) {
		WebViewClient client = dialog.getWebViewClient();
		return client.shouldOverrideUrlLoading(dialog.getWebView(), url);
	}

	private void load() {
		LatestTermsOfUse.loadLatestTosUrl(new LatestTermsOfUse.OnLatestTermsOfUseListener() {
			public void onSuccess(LatestTermsOfUse tos) {
				mResults.add(tos.getResult() + " " + tos.getVersion() + " " + tos.getUrl());
			}

			public void onFailure() {
				mResults.add("failure");
			}
		});
	}

	@Test
	public void agreeingStoresTheVersionAndCloses() {
		TermsOfUseDialog dialog = showDialog();
		// The back key is consumed, and the later isShowing check shows that it leaves the dialog
		// open. An ordinary server URL is left to the WebView, so that call returns false.
		assertTrue(dialog.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(open(dialog, mServer.getUrl() + "/x"));
		assertTrue(dialog.isShowing());
		// The agree link is intercepted, its version "2" is stored, and the dialog closes.
		assertTrue(open(dialog, "greeapp1234://agree_tos?latest_version_agreed=2"));
		assertEquals("2", agreed());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void signInShowsTheTermsAndClosingThemEndsIt() throws Exception {
		Authorizer.authorize(RuntimeEnvironment.getApplication(), 1, new Authorizer.AuthorizeListener() {
			public void onAuthorized() {
				mResults.add("authorized");
			}

			public void onCancel() {
			}

			public void onError() {
			}
		});
		// Authorization runs in the background, so this waits for its first dialog. The cast
		// expects that dialog to be the terms dialog loaded with the server's /tos URL.
		TestPlatform.await(() -> ShadowDialog.getLatestDialog() != null);
		TermsOfUseDialog dialog = (TermsOfUseDialog) ShadowDialog.getLatestDialog();
		assertEquals(mServer.getUrl() + "/tos", shadowOf(dialog.getWebView()).getLastLoadedUrl());
		// The sign-in ends only when the terms close.
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of(), mResults);
		open(dialog, "greeapp1234://agree_tos?latest_version_agreed=2");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("authorized"), mResults);
	}

	@Test
	public void agreeUrlWithoutVersionStoresNothingButCloses() {
		TermsOfUseDialog dialog = showDialog();
		// Without a latest_version_agreed parameter, the link is still handled and still closes
		// the dialog, but nothing is stored.
		assertTrue(open(dialog, "greeapp1234://agree_tos"));
		assertNull(agreed());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void latestTermsAreOkOnlyOnceAgreed() {
		load();
		Injector.getInstance(LocalStorage.class).putString(ConstString.GREE_TOS_LATEST_VERSION_AGREED, "2");
		load();
		String url = mServer.getUrl() + "/tos";
		// Each entry is "result version url". The first load has nothing stored and gets
		// not_agreed. After "2" is stored, the same call gets ok.
		assertEquals(List.of("not_agreed 2 " + url, "ok 2 " + url), mResults);
		// Shows that the stored version was sent to the server as latest_version_agreed.
		assertEquals("2", mServer.last("/id/").params.get("latest_version_agreed"));
	}

	@Test
	public void badAnswerOrHttpErrorGivesFailure() throws Exception {
		// Port 0 takes any free port. The server answers 200 with truncated JSON, so the reply
		// cannot be parsed.
		HttpServer bad = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		bad.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write("{\"result\":".getBytes());
			exchange.close();
		});
		bad.start();
		CoreData.put("serverUrl", "http://127.0.0.1:" + bad.getAddress().getPort());
		load();
		bad.stop(0);
		// PlatformServer answers 404 to any unknown path, so this load meets an HTTP error rather
		// than a parse error.
		CoreData.put("serverUrl", mServer.getUrl() + "/none");
		load();
		assertEquals(List.of("failure", "failure"), mResults);
	}
}
