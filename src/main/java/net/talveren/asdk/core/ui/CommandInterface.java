package net.talveren.asdk.core.ui;

import android.webkit.JavascriptInterface;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The page's bridge, added to a GreeWebView as {@link #NAME}: the page calls
 * {@code GreeCommand.send(command, paramsJson)}, and each listener with the method named after
 * the command ({@code see_more} -> {@code onSeeMore(CommandInterface, JSONObject)}) gets it on the
 * main thread.
 */
public class CommandInterface {
	public static final String NAME = "GreeCommand";
	private static final String TAG = CommandInterface.class.getSimpleName();

	private final List<Object> mListeners = new CopyOnWriteArrayList<Object>();

	void addListener(Object listener) {
		mListeners.add(listener);
	}

	@JavascriptInterface
	public void send(final String command, final String params) {
		Util.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				StringBuilder name = new StringBuilder("on");
				for (String word : command.split("_")) {
					if (!word.isEmpty()) {
						name.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
					}
				}
				try {
					JSONObject json = new JSONObject(params == null ? "{}" : params);
					for (Object listener : mListeners) {
						Method method;
						try {
							method = listener.getClass().getMethod(name.toString(), CommandInterface.class,
									JSONObject.class);
						} catch (NoSuchMethodException e) {
							continue;
						}
						method.setAccessible(true);
						method.invoke(listener, CommandInterface.this, json);
					}
				} catch (JSONException e) {
					GLog.w(TAG, "Bad params of " + command + ": " + params);
				} catch (Exception e) {
					GLog.printStackTrace(TAG, e);
				}
			}
		});
	}
}
