/*
 * STAND-IN for the Unity engine's player, for the example and the tests: it shows an empty view,
 * does nothing with the lifecycle calls, and UnitySendMessage logs what it is sent under tag "Unity".
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

public class UnityPlayer {
	public static Activity currentActivity;
	private final View mView;

	public UnityPlayer(Activity activity) {
		currentActivity = activity;
		mView = new View(activity);
	}

	public Bundle getSettings() {
		return new Bundle();
	}

	public void init(int glesMode, boolean trueColor8888) {
	}

	public View getView() {
		return mView;
	}

	public void quit() {
	}

	public void pause() {
	}

	public void resume() {
	}

	public void configurationChanged(Configuration newConfig) {
	}

	public void windowFocusChanged(boolean hasFocus) {
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return false;
	}

	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
		return false;
	}

	/** Logs "object method message" under tag "Unity". */
	public static void UnitySendMessage(String obj, String method, String message) {
		Log.i("Unity", obj + " " + method + " " + message);
	}
}
