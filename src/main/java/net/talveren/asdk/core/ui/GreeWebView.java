package net.talveren.asdk.core.ui;

import android.content.Context;
import android.webkit.WebView;

/**
 * A WebView with JavaScript on and one {@link CommandInterface} for the page's commands.
 */
public class GreeWebView extends WebView {
	private final CommandInterface mCommandInterface = new CommandInterface();

	public GreeWebView(Context context) {
		super(context);
		getSettings().setJavaScriptEnabled(true);
		// Added before any page loads, so the first page already has GreeCommand.
		addJavascriptInterface(mCommandInterface, CommandInterface.NAME);
	}

	/** Adds a listener whose on&lt;Command&gt; methods get the page's commands. */
	public void addNewListener(Object listener) {
		mCommandInterface.addListener(listener);
	}
}
