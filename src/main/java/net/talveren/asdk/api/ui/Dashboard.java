package net.talveren.asdk.api.ui;

import android.content.Context;

import java.util.TreeMap;

/**
 * The platform's dashboard pages.
 */
public class Dashboard {
	/** Opens the dashboard page of the type, with the params as its query in map order. */
	public static void launch(Context context, int type, TreeMap<String, Object> params) {
		// A TreeMap keeps the query in key order, for example {b=2, a=1} gives ?a=1&b=2.
		DashboardActivity.open(context, "/dashboard/" + type, params);
	}
}
