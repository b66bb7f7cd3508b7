package net.talveren.asdk.core;

import android.content.Context;

/**
 * Resource ids by name.
 */
public class RR {
	/**
	 * getIdentifier returns 0 when no string resource has that name.
	 */
	public static int string(String name) {
		Context context = Core.getInstance().getContext();
		return context.getResources().getIdentifier(name, "string", context.getPackageName());
	}
}
