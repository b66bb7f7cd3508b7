/*
 * Drives the SDK end to end under Robolectric: it starts a local platform server, initializes the
 * SDK against it, opens the player activity with notification data, signs in, then calls the
 * friend-code, dashboard and local-notification plugins and prints what comes back. Plugin replies
 * are read from the log under the "Unity" tag. print() waits for new entries and uses mShown so
 * that each reply prints once, in order. idle() runs the main looper and then sleeps 10 ms, so the
 * loops that call it do not spin without pause.
 */
package net.talveren.asdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.talveren.asdk.api.GreePlatform;
import net.talveren.asdk.api.auth.Authorizer;
import net.talveren.asdk.core.tou.TermsOfUseDialog;
import net.talveren.asdk.unity.DashboardPlugin;
import net.talveren.asdk.unity.FriendCodePlugin;
import net.talveren.asdk.unity.GreeCustomPlayerActivity;
import net.talveren.asdk.unity.GreePlatformPlugin;
import net.talveren.asdk.unity.LocalNotificationPlugin;
import net.talveren.stub.PlatformServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** The host's part: a Unity game on this SDK, with the platform server stand-in. Run: mvn -B -Pexample test */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
	/**
	 * Count of "Unity" log entries already printed; print() only moves it forward, so no entry
	 * logged before a call is printed again.
	 */
	private int mShown;

	@Test
	public void run() throws Exception {
		// Port 0 lets the server pick a free port. Its URL becomes serverUrl, and because
		// secureServerUrl is not given, initialize copies serverUrl into it, so secure and plain
		// calls reach the same server.
		PlatformServer server = PlatformServer.start(0);
		Map<String, String> settings = new HashMap<String, String>();
		settings.put("applicationId", "1234");
		settings.put("consumerKey", "key");
		settings.put("consumerSecret", "secret");
		settings.put("serverUrl", server.getUrl());
		GreePlatform.initialize(RuntimeEnvironment.getApplication(), settings);
		// Opened from a notification: the player opens the notification board.
		Bundle notification = new Bundle();
		notification.putString("id", "42");
		// After setup() the player activity has started the notification board, which the next
		// line reads back as the data of the next started activity.
		Activity activity = Robolectric.buildActivity(GreeCustomPlayerActivity.class, new Intent()
				.putExtra("greeArgs", "{\"from\":\"launcher\"}").putExtra("gree:notification_data", notification))
				.setup().get();
		System.out.println("notification board: " + shadowOf(activity).getNextStartedActivity().getData());

		// A one-element array lets the anonymous listener set the flag. onCancel and onError both
		// go through onAuthorized, so the loop below ends whether sign-in succeeds, is cancelled
		// or fails.
		final boolean[] done = new boolean[1];
		Authorizer.authorize(activity, 1, new Authorizer.AuthorizeListener() {
			public void onAuthorized() {
				System.out.println("sign-in ended");
				done[0] = true;
			}

			public void onCancel() {
				onAuthorized();
			}

			public void onError() {
				onAuthorized();
			}
		});
		// Turns the looper until a listener callback fires, agreeing to the terms dialog whenever
		// it shows, because sign-in does not end while it is open.
		while (!done[0]) {
			idle();
			// On a fresh device the sign-in shows the terms of use, and ends when they close.
			Dialog terms = ShadowDialog.getLatestDialog();
			if (terms instanceof TermsOfUseDialog && terms.isShowing()) {
				agree((TermsOfUseDialog) terms);
			}
		}

		System.out.println("platform args: " + GreePlatformPlugin.getInstance().getPlatformArgs());
		FriendCodePlugin friends = FriendCodePlugin.getInstance();
		// Request ids run from 1 to 7, and print() waits for each call's reply before the next
		// call; call 7 passes "tomorrow" instead of the yyyy-MM-dd'T'HH:mm:ss form that call 1
		// uses.
		friends.requestCode("FriendCode", "1", "2030-01-01T00:00:00");
		print();
		friends.loadCode("FriendCode", "2");
		print();
		friends.loadFriends("FriendCode", "3", 1, 10);
		print();
		friends.loadOwner("FriendCode", "4");
		print();
		friends.verifyCode("FriendCode", "5", "nosuchcode");
		print();
		friends.deleteCode("FriendCode", "6");
		print();
		friends.requestCode("FriendCode", "7", "tomorrow");
		print();
		DashboardPlugin.getInstance().launch(1, "{\"app_id\":\"1234\"}");
		System.out.println("dashboard: " + shadowOf(activity).getNextStartedActivity().getData());
		LocalNotificationPlugin.getInstance().set("Notifier", "8", 1, "Come back", "Your crops are ready", "Crops!", 60, "farm");
		// A minute passes.
		ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Activity.ALARM_SERVICE));
		// Fires the alarm that the local-notification call scheduled 60 seconds ahead, without
		// waiting; print() then shows the reply it led to.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		print();
		server.stop();
	}

	/** Agrees as the user would: follows the agree link on the page that the terms dialog shows. */
	private static void agree(TermsOfUseDialog dialog) throws IOException {
		WebView view = dialog.getWebView();
		// Fetches the page that the dialog's web view last loaded, straight from the local server,
		// and decodes it as UTF-8.
		String page = new String(new URL(shadowOf(view).getLastLoadedUrl()).openStream().readAllBytes(),
				StandardCharsets.UTF_8);
		// Takes the first href that contains agree_tos; find() is not checked, so a page without
		// such a link makes group(1) throw IllegalStateException.
		Matcher link = Pattern.compile("href=\"([^\"]*agree_tos[^\"]*)\"").matcher(page);
		link.find();
		System.out.println("terms: agree " + link.group(1));
		// Hands the link to the dialog's web view client as a tap would, without loading it into
		// the view.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link.group(1));
	}

	/** Waits for the next messages to Unity and prints them. */
	private void print() throws InterruptedException {
		List<ShadowLog.LogItem> logs;
		// Waits until at least one entry exists past mShown; a call that logs nothing under the
		// tag keeps this loop turning.
		while ((logs = ShadowLog.getLogsForTag("Unity")).size() <= mShown) {
			idle();
		}
		for (; mShown < logs.size(); mShown++) {
			System.out.println("UnitySendMessage: " + logs.get(mShown).msg);
		}
	}

	private static void idle() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(10);
	}
}
