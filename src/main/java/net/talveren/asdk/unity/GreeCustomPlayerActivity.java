package net.talveren.asdk.unity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

import java.net.URLDecoder;

import net.talveren.asdk.api.GreePlatform;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.notifications.RelayActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the Unity player and passes lifecycle, focus, configuration and key events to it. It
 * registers with GreePlatform for as long as it exists.
 */
public class GreeCustomPlayerActivity extends Activity {
	private static final String TAG = "GreeCustomPlayerActivity";

	private UnityPlayer mUnityPlayer;

	/**
	 * Overrides Activity.onCreate() 
	 * Sets up the Unity player, handles GREE args and opens the notification board when notification data is present.
	 *
	 * @param savedInstanceState
	 *
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before content is added, so this must
		// stay ahead of setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		mUnityPlayer = new UnityPlayer(this);
		// hide_status_bar defaults to true, so the activity is full screen unless the setting is
		// explicitly false.
		if (mUnityPlayer.getSettings().getBoolean("hide_status_bar", true))
			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
							WindowManager.LayoutParams.FLAG_FULLSCREEN);
		int glesMode = mUnityPlayer.getSettings().getInt("gles_mode", 1);
		boolean trueColor8888 = false;
		// false turns off 32-bit (8888) colour for the player surface.
		mUnityPlayer.init(glesMode, trueColor8888);
		View playerView = mUnityPlayer.getView();
		setContentView(playerView);
		playerView.requestFocus();

		//handle gree args params
		Intent intent = getIntent();
		// Platform args are stored before the notification board opens and before the activity
		// registers with GreePlatform.
		handlePlatformArgs(intent);

		//Launch Notification Board on init.
		Bundle greeNotificationData = intent.getBundleExtra("gree:notification_data");
		if(greeNotificationData != null ) {
			GLog.v(TAG, "Launching notification board.");
			RelayActivity.redirectToNotificationBoard(this, greeNotificationData);
		}

		GreePlatform.registerActivity(this);

		GLog.v(TAG, "Created!!!");
	}

	/**
	 * Overrides Activity.onDestroy() 
	 *
	 */
	@Override
	protected void onDestroy ()
	{
		super.onDestroy();
		mUnityPlayer.quit();
		GreePlatform.unRegisterActivity(this);

		GLog.v(TAG, "Destroyed!!!");
	}

	/**
	 * Overrides Activity.onPause() 
	 *
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		mUnityPlayer.pause();

		// Quit Unity when the activity is finishing
		if (isFinishing()) {
			mUnityPlayer.quit();
		}

		GLog.v(TAG, "Paused!!!");
	}

	/**
	 * Overrides Activity.onResume() 
	 *
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		mUnityPlayer.resume();

		GLog.v(TAG, "Resumed!!!");
	}

	/**
	 * Overrides Activity.onConfigurationChanged() 
	 *
	 * @param newConfig
	 *
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		mUnityPlayer.configurationChanged(newConfig);

		GLog.v(TAG, "ConfigurationChanged!!!");
	}

	/**
	 * Overrides Activity.onWindowFocusChanged() 
	 *
	 * @param hasFocus
	 *
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		mUnityPlayer.windowFocusChanged(hasFocus);

		GLog.v(TAG, "WindowFocusChanged!!! - "+hasFocus);
	}

	/**
	 * Overrides Activity.onKeyMultiple() 
	 *
	 * @param keyCode
	 * @param repeatCount
	 * @param event
	 *
	 * @return result of the Unity player's handling
	 *
	 */
	@Override
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event)
	{
		return mUnityPlayer.onKeyMultiple(keyCode, repeatCount, event);
	}

	/**
	 * Overrides Activity.onKeyDown() 
	 *
	 * @param keyCode
	 * @param event
	 *
	 * @return result of the Unity player's handling
	 *
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return mUnityPlayer.onKeyDown(keyCode, event);
	}

	/**
	 * Overrides Activity.onKeyUp() 
	 *
	 * @param keyCode
	 * @param event
	 *
	 * @return result of the Unity player's handling
	 *
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		return mUnityPlayer.onKeyUp(keyCode, event);
	}

	/**
	 * Overrides Activity.onNewIntent() 
	 *
	 * @param intent
	 *
	 */
	@Override
	protected void onNewIntent(Intent intent){
		GLog.v(TAG, "onNewIntent");
		// setIntent is not called, so getIntent() keeps returning the launch intent. The new
		// intent is handled only through this parameter.
		handlePlatformArgs(intent);

		//Launch Notification Board on new intent.
		Bundle greeNotificationData = intent.getBundleExtra("gree:notification_data");
		if(greeNotificationData != null ) {
			GLog.v(TAG, "Launching notification board.");
			RelayActivity.redirectToNotificationBoard(this, greeNotificationData);
		}

	}

	/**
	 * Function to handle gree args params
	 *
	 * @param intent
	 *
	 */
	private void handlePlatformArgs(Intent intent) {

		Bundle extras = intent.getExtras();
		if (extras != null) {
			GLog.v(TAG, "extras is found");

			if(extras.containsKey("greeArgs")){
				GLog.v(TAG, "args is found");
				try{
					// If greeArgs is not valid JSON, the exception is logged and any platform args
					// stored earlier stay in place.
					JSONObject args = new JSONObject(extras.getString("greeArgs"));
					GLog.i(TAG, "Intent GreeArgs(raw):"+args.toString());
					// The decoded form is only logged; setPlatformArgs receives the JSON
					// undecoded.
					try {
						GLog.i(TAG, "Intent GreeArgs(decode):"+URLDecoder.decode(args.toString()));
					} catch (IllegalArgumentException e) {
						// Not URL-encoded (a '%' without two hex digits): only the raw form is logged.
					}

					GreePlatformPlugin plugin = GreePlatformPlugin.getInstance();
					plugin.setPlatformArgs(args);
				} catch (JSONException e) {
					GLog.e(TAG, "Not exist gree args data.");
				}
			}
		}
	}
}
