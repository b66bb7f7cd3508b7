/*
 * open builds a URL from the serverUrl setting, a path and query params, then starts this activity
 * with that URL as its data. onCreate loads that URL into a GreeWebView that fills the screen.
 */
package net.talveren.asdk.api.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.Map;

import net.talveren.asdk.core.ui.GreeWebView;
import net.talveren.asdk.core.util.CoreData;

/**
 * Shows a platform page (the intent's data) in a GreeWebView.
 */
public class DashboardActivity extends Activity {
	/** Opens serverUrl + path + "?" + the params URL-encoded in their order. */
	public static void open(Context context, String path, Map<String, ?> params) {
		Uri.Builder uri = Uri.parse(CoreData.get("serverUrl") + path).buildUpon();
		// Each entry becomes key=value through String.valueOf, so a null value gives "null". For
		// example, path "/dashboard/1" with {app_id=1234} gives serverUrl +
		// "/dashboard/1?app_id=1234".
		for (Map.Entry<String, ?> param : params.entrySet()) {
			uri.appendQueryParameter(param.getKey(), String.valueOf(param.getValue()));
		}
		context.startActivity(new Intent(context, DashboardActivity.class).setData(uri.build()));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GreeWebView view = new GreeWebView(this);
		setContentView(view);
		view.loadUrl(getIntent().getDataString());
	}
}
