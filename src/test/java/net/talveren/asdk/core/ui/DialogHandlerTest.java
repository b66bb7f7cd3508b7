/*
 * Tests the dialog message handlers and AuthorizableDialog against a PlatformServer started for
 * each test. Each of the three handlers receives what codes 0 to 3, and only 1 and 2 are expected
 * to reach its listener as the action followed by the message object. A TermsOfUseDialog given the
 * invite handler then reports its dismissal as action 1 with null data. The second test checks
 * that a dialog shows at once by default, but with enableOptOut set, show raises an alert first.
 */
package net.talveren.asdk.core.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import net.talveren.asdk.TestPlatform;
import net.talveren.asdk.core.tou.TermsOfUseDialog;
import net.talveren.asdk.core.util.CoreData;
import net.talveren.stub.PlatformServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogHandlerTest {
	private PlatformServer mServer;
	private final List<String> mActions = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		mServer = TestPlatform.start();
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	@Test
	public void handlersPassSuccessAndCancelAndTheDialogsEvents() {
		InviteDialogHandler invite = new InviteDialogHandler();
		invite.setOnInviteDialogListener((action, data) -> mActions.add("invite " + action + data));
		RequestDialogHandler request = new RequestDialogHandler();
		request.setOnRequestDialogListener((action, data) -> mActions.add("request " + action + data));
		ShareDialogHandler share = new ShareDialogHandler();
		share.setOnShareDialogListener((action, data) -> mActions.add("share " + action + data));
		for (Handler handler : List.of(invite, request, share)) {
			// With data "d", what 1 yields "invite 1d" and what 2 yields "invite 2d". Per the
			// expected list, 0 and 3 add nothing.
			for (int what = 0; what < 4; what++) {
				handler.handleMessage(Message.obtain(handler, what, "d"));
			}
		}
		// A null URL is enough here, because only the dialog's show and dismiss events are used.
		TermsOfUseDialog dialog = new TermsOfUseDialog(RuntimeEnvironment.getApplication(), null);
		dialog.setHandler(invite);
		dialog.show();
		dialog.dismiss();
		// Runs queued main-thread work, so the dismissal event reaches the invite handler before
		// the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("invite 1d", "invite 2d", "request 1d", "request 2d", "share 1d", "share 2d",
				"invite 1null"), mActions);
	}

	@Test
	public void authorizableDialogSignsInFirstOnlyWhenOptingOut() {
		// Every abstract hook is filled with a fixed value, and only onShow records anything. A
		// "shown" entry therefore means the dialog really appeared.
		AuthorizableDialog dialog = new AuthorizableDialog(RuntimeEnvironment.getApplication()) {
			protected void onShow() {
				mActions.add("shown");
			}

			protected String getServiceCode() {
				return null;
			}

			protected void createWebViewClient() {
			}

			protected PopupDialogWebViewClient getWebViewClient() {
				return null;
			}

			protected int getOpenedEvent() {
				return 0;
			}

			protected int getClosedEvent() {
				return 1;
			}

			protected String getEndPoint() {
				return null;
			}
		};
		dialog.show();
		assertTrue(dialog.isShowing());
		dialog.dismiss();
		CoreData.put("enableOptOut", "true");
		TestPlatform.agreeToTerms();
		// With opt-out enabled, each show leaves the dialog hidden and opens an alert instead. The
		// negative button adds no "shown" entry, as the final list of exactly two proves.
		for (int button : new int[] { AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE }) {
			dialog.show();
			assertFalse(dialog.isShowing());
			ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		// After the positive button, the dialog appears later and not during the click, so the
		// test waits for it.
		TestPlatform.await(dialog::isShowing);
		assertEquals(List.of("shown", "shown"), mActions);
	}
}
