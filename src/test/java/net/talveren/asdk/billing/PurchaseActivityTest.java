/*
 * Robolectric tests for PurchaseActivity. Each test starts the PlatformServer and the platform,
 * and binds MarketStandIn as the billing service. It then launches the activity with app_id,
 * user_id and check_uncommitted_order_only extras and drives the shop dialog's WebView by handing
 * it purchase URLs. Outcomes are read from the requests the server received, MarketStandIn's
 * confirmations, broadcast intents, the activity result and PurchaseDatabase.
 */
package net.talveren.asdk.billing;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;

import net.talveren.asdk.TestPlatform;
import net.talveren.asdk.core.auth.UserInfoUpdater;
import net.talveren.stub.MarketStandIn;
import net.talveren.stub.PlatformServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PurchaseActivityTest {
	private final Application mApp = RuntimeEnvironment.getApplication();
	private PlatformServer mServer;
	private MarketStandIn mMarket;
	private PurchaseDialog mShop;

	@Before
	public void setUp() throws Exception {
		mServer = TestPlatform.start();
		mMarket = new MarketStandIn(mApp);
		// Binding to this component returns mMarket, so every billing call the activity makes
		// reaches it.
		shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "M"), mMarket);
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	private PurchaseActivity launch(String appId, boolean checkOnly) {
		Intent intent = new Intent(mApp, PurchaseActivity.class).putExtra("app_id", appId)
				.putExtra("user_id", UserInfoUpdater.getUserId()).putExtra("check_uncommitted_order_only", checkOnly);
		PurchaseActivity activity = Robolectric.buildActivity(PurchaseActivity.class, intent).setup().get();
		// mShop is set only when the shop dialog is the latest one; the missing-app-id test never
		// sets it.
		if (ShadowDialog.getLatestDialog() instanceof PurchaseDialog) {
			mShop = (PurchaseDialog) ShadowDialog.getLatestDialog();
		}
		return activity;
	}

	/** Taps the shop's purchase link; returns the progress dialog. */
	private Dialog buy() {
		// A true return means the WebView client handled the purchase URL itself instead of
		// loading it; the dialog it shows next is the progress dialog.
		assertTrue(shadowOf(mShop.getWebView()).getWebViewClient().shouldOverrideUrlLoading(null, "greeapp1234://purchase?product_id=coin"));
		return ShadowDialog.getLatestDialog();
	}

	private AlertDialog awaitAlert(String text) {
		TestPlatform.await(() -> String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains(text));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private Intent lastBroadcast(String type) {
		Intent last = null;
		for (Intent intent : shadowOf(mApp).getBroadcastIntents()) {
			// Later matches overwrite earlier ones, so the newest broadcast of that MIME type
			// wins; the result is null when none matched.
			last = type.equals(intent.getType()) ? intent : last;
		}
		return last;
	}

	@Test
	public void shopOpensAfterSignIn() throws Exception {
		TestPlatform.signIn();
		launch("1234", false);
		assertTrue(mShop.isShowing());
		assertEquals(mServer.getUrl() + "/coin/?action=shop&src_app_id=1234",
				shadowOf(mShop.getWebView()).getLastLoadedUrl());
	}

	@Test
	public void unpaidPurchaseEndsAndNegativeStatusReleasesTheLock() throws Exception {
		TestPlatform.signIn();
		launch("1234", false);
		Dialog progress = buy();
		// mMarket.pay(true) is not called here, so the purchase ends unpaid: the progress dialog
		// closes and no reload broadcast is sent.
		TestPlatform.await(() -> !progress.isShowing());
		assertNull(lastBroadcast("GREEApp/Reload"));

		// The unpaid purchase still holds the server's transaction lock.
		Dialog again = buy();
		AlertDialog alert = awaitAlert("Purchase in progress\nAn earlier purchase is not finished.");
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestPlatform.await(() -> !again.isShowing());
		// Confirming the alert should send a DELETE for the transaction lock, signed with the
		// user's OAuth token.
		PlatformServer.Received unlock = mServer.last("/api/rest/transactionlock/");
		assertEquals("DELETE", unlock.method);
		assertNotNull(unlock.params.get("oauth_token"));
	}

	@Test
	public void paidPurchaseIsCommittedAndConfirmed() throws Exception {
		// This is set before sign-in and launch, so the market reports the coming purchase as
		// paid.
		mMarket.pay(true);
		TestPlatform.signIn();
		PurchaseActivity activity = launch("1234", false);
		Dialog progress = buy();
		TestPlatform.await(() -> lastBroadcast("GREEApp/Reload") != null);
		assertFalse(progress.isShowing());
		assertEquals(1, mMarket.confirmed.size());
		assertTrue(shadowOf(mShop.getWebView()).getLastLoadedUrl().contains("act=google_iab_ok&product_id=coin"));
		// A result starting with "committed order-" shows that the commit reached the server.
		assertTrue(shadowOf(activity).getResultIntent().getStringExtra("results").startsWith("committed order-"));

		PurchaseDatabase db = new PurchaseDatabase(mApp);
		assertNull(db.getUncompletedReceipt());
		Cursor orders = db.queryAllOrderHistoryItemOrderByTimeStamp();
		assertTrue(orders.moveToFirst());
		// Order history columns used here: 0 is the order id, 1 the product id, 3 the purchase
		// state.
		assertEquals("coin", orders.getString(1));
		assertEquals("PURCHASED", orders.getString(3));
		Cursor receipt = db.queryJSONRow(orders.getString(0));
		receipt.moveToFirst();
		// Column 1 of the receipt row, checked with the order id, must satisfy isMyOrder.
		assertTrue(PurchaseDatabase.isMyOrder(orders.getString(0), receipt.getString(1)));
		db.close();
	}

	@Test
	public void rejectedCommitIsNotConfirmed() throws Exception {
		TestPlatform.signIn();
		// The developerPayload names another user, so this stored order is not the signed-in
		// user's.
		String json = "{\"nonce\":1,\"orders\":[{\"notificationId\":\"n1\",\"orderId\":\"o1\",\"productId\":\"coin\","
				+ "\"purchaseTime\":1,\"developerPayload\":\"someone else\"}]}";
		PurchaseDatabase db = new PurchaseDatabase(mApp);
		// The order is inserted before launch, so the activity finds an uncommitted order as it
		// starts and tries to commit it.
		db.insertOrder(BillingService.PurchaseStateChanged.parse(json).orders.get(0), json, "sig");
		launch("1234", false);
		TestPlatform.await(() -> mServer.last("/api/rest/payment/commit") != null);
		// A Retry button marks the failure alert; the order then stays unconfirmed and
		// uncommitted.
		TestPlatform.await(() -> ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE)
				.getText().toString().equals("Retry"));
		assertTrue(mMarket.confirmed.isEmpty());
		assertTrue(db.hasUncompletedOrder());
		db.close();
	}

	@Test
	public void checkOnlyWithNothingStoredBroadcastsZero() throws Exception {
		TestPlatform.signIn();
		PurchaseActivity activity = launch("1234", true);
		// The default of -1 separates a missing extra from the expected 0.
		assertEquals(0, lastBroadcast("GREEApp/CheckUncommittedOrder").getIntExtra("uncommitted_order_state", -1));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void missingAppIdShowsIntentErrorAndFinishes() {
		// No sign-in is needed here; the missing app_id alone should raise the alert.
		PurchaseActivity activity = launch(null, false);
		AlertDialog alert = awaitAlert("app id");
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestPlatform.await(activity::isFinishing);
	}
}
