/*
 * Tests the engine-side plugins. setUp launches GreeCustomPlayerActivity with greeArgs and a
 * notification bundle. The tests read back the platform args, the pages the activity starts, and
 * the plugins' replies, which UnityPlayer.UnitySendMessage logs as "object method message" under
 * the tag Unity. The friend-code tests switch between two signed-in users by rewriting the access
 * token in LocalStorage. The notification test inspects the private mList through reflection.
 */
package net.talveren.asdk.unity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.List;

import net.talveren.asdk.TestPlatform;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.storage.LocalStorage;
import net.talveren.stub.PlatformServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UnityPluginsTest {
	private PlatformServer mServer;
	private ActivityController<GreeCustomPlayerActivity> mPlayer;

	@Before
	public void setUp() throws Exception {
		mServer = TestPlatform.start();
		Bundle data = new Bundle();
		data.putString("id", "n 1");
		Intent intent = new Intent().putExtra("greeArgs", "{\"a\":1}").putExtra("gree:notification_data", data);
		mPlayer = Robolectric.buildActivity(GreeCustomPlayerActivity.class, intent).setup();
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	/**
	 * Waits until at least count lines exist under the Unity tag, then returns the newest one.
	 * Tests pass running totals (1, 2, 3 and so on), so each call returns the reply to the latest
	 * plugin call.
	 */
	private static String unity(int count) {
		TestPlatform.await(() -> ShadowLog.getLogsForTag("Unity").size() >= count);
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
		return logs.get(logs.size() - 1).msg;
	}

	private String nextPage() {
		return shadowOf(mPlayer.get()).getNextStartedActivity().getDataString().substring(mServer.getUrl().length());
	}

	@Test
	public void playerTakesArgsAndOpensNotificationBoard() {
		assertEquals("{\"a\":1}", GreePlatformPlugin.getInstance().getPlatformArgs());
		// The space in the bundle id "n 1" arrives percent-encoded as %20.
		assertEquals("/notification?id=n%201", nextPage());
		Bundle data = new Bundle();
		data.putString("id", "2");
		mPlayer.newIntent(new Intent().putExtra("greeArgs", "{\"b\":2}").putExtra("gree:notification_data", data));
		assertEquals("{\"b\":2}", GreePlatformPlugin.getInstance().getPlatformArgs());
		assertEquals("/notification?id=2", nextPage());
		// The args pass through unchanged, literal "%" included, and this intent carries no
		// notification data.
		mPlayer.newIntent(new Intent().putExtra("greeArgs", "{\"c\":\"100%\"}"));
		assertEquals("{\"c\":\"100%\"}", GreePlatformPlugin.getInstance().getPlatformArgs());
	}

	@Test
	public void dashboardOpensTypePage() {
		// Discards the notification page that setUp opened, so the next page read is the
		// dashboard's.
		nextPage();
		DashboardPlugin.getInstance().launch(8, "{\"app_id\":\"7\",\"community_thread_id\":\"3\"}");
		// Worked from the expected URL: type 8 becomes the path segment, community_thread_id "3"
		// becomes thread_id=3, and community_id is left empty.
		assertEquals("/dashboard/8?app_id=7&community_id=&thread_id=3", nextPage());
	}

	@Test
	public void friendCodesMakeFriends() throws Exception {
		FriendCodePlugin plugin = FriendCodePlugin.getInstance();
		TestPlatform.signIn();
		LocalStorage storage = Injector.getInstance(LocalStorage.class);
		String token = storage.getString(LocalStorage.ACCESS_TOKEN);
		String secret = storage.getString(LocalStorage.ACCESS_TOKEN_SECRET);
		plugin.requestCode("Obj", "g1", "2030-01-02T03:04:05");
		// The reply is "Obj OnSuccess {json}". A split limit of 3 keeps the JSON whole even if it
		// contains spaces.
		String code = new JSONObject(unity(1).split(" ", 3)[2]).getJSONObject("data").getString("code");
		plugin.loadCode("Obj", "g2");
		// The expire time given to requestCode comes back as expireTime next to the same code.
		assertEquals("Obj OnSuccess {\"guid\":\"g2\",\"data\":{\"code\":\"" + code
				+ "\",\"expireTime\":\"2030-01-02T03:04:05\"}}", unity(2));

		// Clearing the token and signing in again creates a second user. The server numbers users
		// in issue order, so this is user "2" and the code's owner is "1".
		storage.putString(LocalStorage.ACCESS_TOKEN, null);
		TestPlatform.signIn();
		plugin.verifyCode("Obj", "g3", code);
		assertEquals("Obj OnSuccess {\"guid\":\"g3\"}", unity(3));
		plugin.loadOwner("Obj", "g4");
		assertEquals("Obj OnSuccess {\"guid\":\"g4\",\"data\":\"1\"}", unity(4));

		// Restoring the first user's token pair makes this user "1", whose friend list holds user
		// "2", the user who verified its code.
		storage.putString(LocalStorage.ACCESS_TOKEN, token);
		storage.putString(LocalStorage.ACCESS_TOKEN_SECRET, secret);
		plugin.loadFriends("Obj", "g5", 1, 10);
		assertEquals("Obj OnSuccess {\"guid\":\"g5\",\"data\":[\"2\"]}", unity(5));
		plugin.deleteCode("Obj", "g6");
		// Only waits for the delete's reply. The later loadCode call shows the result: an empty
		// data object.
		unity(6);
		plugin.loadCode("Obj", "g7");
		assertEquals("Obj OnSuccess {\"guid\":\"g7\",\"data\":{}}", unity(7));
	}

	@Test
	public void friendCodeFailuresReachUnity() {
		FriendCodePlugin.getInstance().loadCode("Obj", "g1");
		// With no sign-in, the server's 401 body arrives as an escaped JSON string in data.
		assertEquals("Obj OnFailure {\"guid\":\"g1\",\"data\":\"{\\\"error\\\":\\\"unauthorized\\\"}\"}", unity(1));
		FriendCodePlugin.getInstance().requestCode("Obj", "g2", "2030-13-01T00:00:00");
		assertEquals("Obj OnFailure {\"guid\":\"g2\",\"data\":\"Invalid expiration date format\"}", unity(2));
		// Only one request reached the server in the whole test, so month 13 was refused before
		// any request was sent.
		assertEquals(1, mServer.received.size());
	}

	@Test
	public void notificationFiresOnceAndLeavesTheList() throws Exception {
		LocalNotificationPlugin plugin = LocalNotificationPlugin.getInstance();
		// A delay of 0 is refused and lists nothing. Delays of 60 and 120 are both accepted.
		assertFalse(plugin.set("Obj", "g", 1, "T", "M", "B", 0, "x"));
		assertEquals(0, entries());
		assertTrue(plugin.set("Obj", "g", 2, "T", "M", "B", 60, "cb"));
		assertTrue(plugin.set("Obj", "g", 3, "T", "M", "B", 120, ""));
		assertEquals(2, entries());
		Context context = RuntimeEnvironment.getApplication();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		// Fires the earliest pending alarm, the 60-delay entry with data "cb". It replies once and
		// drops from the list.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		assertEquals("Obj OnSuccess {\"guid\":\"g\",\"data\":\"cb\"}", unity(1));
		assertEquals(1, entries());
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		assertEquals("Obj OnSuccess {\"guid\":\"g\",\"data\":\"\"}", unity(2));
		assertEquals(0, entries());
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification id 2, from the first accepted call, carries its third text argument "B" as
		// the ticker.
		assertEquals("B", shadowOf(manager).getNotification(2).tickerText);
	}

	/**
	 * Counts the plugin's pending notifications by reading its private mList field.
	 */
	private static int entries() throws Exception {
		java.lang.reflect.Field list = LocalNotificationPlugin.class.getDeclaredField("mList");
		list.setAccessible(true);
		return ((List<?>) list.get(LocalNotificationPlugin.getInstance())).size();
	}
}
