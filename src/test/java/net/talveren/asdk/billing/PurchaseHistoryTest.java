/*
 * Robolectric tests for the purchase history dialog opened through PurchaseHistoryActivity, and
 * for resending stored receipts from PurchaseActivity. The Page shadow records every URL load,
 * post and data load in sLoads, so the tests read the script the dialog pushes as plain text.
 * pageFinished and send clear sLoads, trigger the dialog, and return the loads joined by newlines.
 * Orders are written straight into PurchaseDatabase, and their developerPayload, set to a user id,
 * decides which orders are listed as the user's.
 */
package net.talveren.asdk.billing;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.Gson;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.talveren.asdk.TestPlatform;
import net.talveren.asdk.core.auth.UserInfoUpdater;
import net.talveren.asdk.core.ui.CommandInterface;
import net.talveren.stub.MarketStandIn;
import net.talveren.stub.PlatformServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PurchaseHistoryTest.Page.class)
public class PurchaseHistoryTest {
	/** Records page loads; its URL is about:blank, a WebView's for data loaded without a history URL. */
	@Implements(WebView.class)
	public static class Page extends ShadowWebView {
		/**
		 * The list is static, so it collects loads from every WebView. setUp clears it after
		 * sign-in, so loads made before the test are not counted.
		 */
		static final List<String> sLoads = new ArrayList<String>();

		@Implementation
		protected void loadUrl(String url) {
			sLoads.add(url);
		}

		@Implementation
		protected void postUrl(String url, byte[] data) {
			// A post is recorded as URL, a space, then the body, the same form the contact test
			// builds.
			sLoads.add(url + " " + new String(data));
		}

		@Implementation
		protected void loadDataWithBaseURL(String base, String data, String type, String encoding, String url) {
			// Only the base URL is recorded; the data itself is not used by the tests.
			sLoads.add(base);
		}

		@Implementation
		protected String getUrl() {
			return "about:blank";
		}
	}

	private final Application mApp = RuntimeEnvironment.getApplication();
	private PlatformServer mServer;
	/**
	 * This is created at field initialisation, before setUp binds it as the billing service.
	 */
	private MarketStandIn mMarket = new MarketStandIn(mApp);
	private String mMe;

	@Before
	public void setUp() throws Exception {
		mServer = TestPlatform.start();
		shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "M"), mMarket);
		TestPlatform.signIn();
		// The user id from sign-in is the developerPayload that makes an order count as this
		// user's.
		mMe = UserInfoUpdater.getUserId();
		Page.sLoads.clear();
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	private String order(String id, String user, long time) {
		// Builds one order whose notificationId is n plus the id, so id o1 gives no1, the value
		// MarketStandIn later lists as confirmed.
		String json = "{\"orders\":[{\"notificationId\":\"n" + id + "\",\"orderId\":\"" + id
				+ "\",\"productId\":\"coin\",\"purchaseTime\":" + time + ",\"developerPayload\":\"" + user + "\"}]}";
		PurchaseDatabase db = new PurchaseDatabase(mApp);
		// The stored signature is sig plus the id, e.g. sigo1, which the contact test rebuilds
		// inside ReceiptData.
		db.insertOrder(BillingService.PurchaseStateChanged.parse(json).orders.get(0), json, "sig" + id);
		db.close();
		return json;
	}

	private PurchaseHistoryDialog open(String orderId) {
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		PurchaseHistoryActivity.launch(caller, orderId);
		// launch only records an intent on caller; building the activity from that intent is what
		// shows the dialog.
		Robolectric.buildActivity(PurchaseHistoryActivity.class, shadowOf(caller).getNextStartedActivity()).setup();
		return (PurchaseHistoryDialog) ShadowDialog.getLatestDialog();
	}

	private String pageFinished(PurchaseHistoryDialog dialog) {
		Page.sLoads.clear();
		// Calls onPageFinished directly with the cache-directory URL, which makes the dialog push
		// its list script into the page.
		shadowOf(dialog.getWebView()).getWebViewClient().onPageFinished(null, "file://" + mApp.getCacheDir() + "/");
		return String.join("\n", Page.sLoads);
	}

	private static String send(PurchaseHistoryDialog dialog, String command, String params) {
		Page.sLoads.clear();
		((CommandInterface) shadowOf(dialog.getWebView()).getJavascriptInterface("GreeCommand")).send(command, params);
		// The command is handled away from the test thread, so wait for the first load it causes.
		TestPlatform.await(() -> !Page.sLoads.isEmpty());
		return String.join("\n", Page.sLoads);
	}

	private static String ids(String page) {
		// Collects each 'id':'x' value in page order, joined by spaces, e.g. "o2 o1".
		return Pattern.compile("'id':'(\\w+)'").matcher(page).results().map(r -> r.group(1)).collect(Collectors.joining(" "));
	}

	private PurchaseActivity purchase() {
		return Robolectric.buildActivity(PurchaseActivity.class, new Intent(mApp, PurchaseActivity.class)
				.putExtra("app_id", "1234").putExtra("user_id", mMe)).setup().get();
	}

	private static AlertDialog awaitAlert(String button) {
		TestPlatform.await(() -> ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE)
				.getText().toString().equals(button));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void historyListsMyOrdersPagesOnAndReloadsWithTitles() {
		// Twelve orders of this user with purchase times 1 to 12, plus one of another user at time
		// 13 that must never appear.
		for (int i = 1; i <= 12; i++) {
			order("o" + i, mMe, i);
		}
		order("x", "someone else", 13);
		mServer.products.put("coin", "100 coins");
		PurchaseHistoryDialog dialog = open(null);
		String page = pageFinished(dialog);
		// Newest first, and only ten on the first page.
		assertEquals("o12 o11 o10 o9 o8 o7 o6 o5 o4 o3", ids(page));
		assertTrue(page, page.contains("'sub-title':'Your coin purchases'") && page.contains("'title':'coin'")
				&& page.endsWith("updateSeeMore(10, 10, true)"));

		page = send(dialog, "see_more", "{\"offset\":10,\"limit\":10}");
		assertEquals("o2 o1", ids(page));
		// After the second page, all 12 are shown and none remain.
		assertTrue(page, page.endsWith("updateSeeMore(12, 10, false)"));

		// Waits until column 2 of the first history row is non-null, so that the reload below
		// finds it set.
		TestPlatform.await(() -> {
			Cursor orders = new PurchaseDatabase(mApp).queryAllOrderHistoryItemOrderByTimeStamp();
			return orders.moveToFirst() && orders.getString(2) != null;
		});
		Page.sLoads.clear();
		// The reload broadcast makes the dialog load again; the title now shows the product name
		// the server holds for coin.
		mApp.sendBroadcast(new Intent(Intent.ACTION_SEND).setType("GREEApp/Reload"));
		TestPlatform.await(() -> !Page.sLoads.isEmpty());
		assertTrue(pageFinished(dialog).contains("'title':'100 coins'"));
	}

	@Test
	public void noOrdersOfMineShowsTheNoHistoryText() {
		order("x", "someone else", 1);
		String page = pageFinished(open(null));
		// With no orders of this user, both counts are zero and the page ends with the no-history
		// text.
		assertTrue(page, page.contains("updateSeeMore(0, 10, false)") && page.endsWith("No purchases yet.</div>\";"));
	}

	@Test
	public void contactPostsTheOrdersReceiptToTheHelpPage() {
		// The expected post is the help URL, a space, then the form body with the URL-encoded
		// receipt JSON of order o1.
		String post = BillingUrl.getHelpUrl() + " rnt_type=6,69&payment_receiptdata=" + URLEncoder.encode(
				new Gson().toJson(new ReceiptData("o1", order("o1", mMe, 1), "sigo1")));
		// Opening with an order id posts the contact form at once and leaves the WebView visible.
		assertEquals(View.VISIBLE, open("o1").getWebView().getVisibility());
		assertEquals(List.of(post), Page.sLoads);
		// The contact_for_deposit command sent from the list page must post exactly the same form.
		assertEquals(post, send(open(null), "contact_for_deposit", "{\"id\":\"o1\"}"));
	}

	@Test
	public void resendCommitsAndConfirmsEachReceipt() {
		order("o1", mMe, 1);
		order("o2", mMe, 2);
		// Two stored receipts make PurchaseActivity offer a resend, which its OK button starts.
		purchase();
		awaitAlert("OK").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestPlatform.await(() -> ShadowDialog.getLatestDialog() instanceof PurchaseDialog);
		// A progress dialog was shown and has closed again.
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && !d.isShowing()));
		// Both receipts are confirmed in notification id order, no1 and then no2.
		assertEquals(List.of("no1", "no2"), mMarket.confirmed);
		assertNull(new PurchaseDatabase(mApp).getUncompletedReceipt());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void rejectedReceiptStopsResendAndHistoryLinkOpensIt() {
		// o1 belongs to another user, so its commit is rejected and the resend stops before o2.
		order("o1", "someone else", 1);
		order("o2", mMe, 2);
		PurchaseActivity activity = purchase();
		TextView text = (TextView) shadowOf(awaitAlert("Retry")).getView();
		Spanned html = (Spanned) text.getText();
		// The offset is one character past the first link's start, so the touch lands inside the
		// link.
		int at = html.getSpanStart(html.getSpans(0, html.length(), URLSpan.class)[0]) + 1;
		Layout layout = text.getLayout();
		// Native graphics mode gives a real Layout, so these coordinates fall on the link text.
		text.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, layout.getPrimaryHorizontal(at),
				layout.getLineBaseline(layout.getLineForOffset(at)), 0));
		// The link opens the history for the rejected order.
		assertEquals("o1", shadowOf(activity).getNextStartedActivity().getStringExtra("order_id"));
		// Only one commit reached the server, so o2 was never sent.
		assertEquals(1, mServer.received.stream().filter(r -> r.uri.startsWith("/api/rest/payment/commit")).count());
	}
}
