/*
 * Holds the application context and the Injector's instance map in one static instance. initialize
 * must run before getInstance, RR, Injector or getAppVersion is used. Calling initialize again
 * replaces the instance, and with it all injected instances.
 */
package net.talveren.asdk.core;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.Map;

import net.talveren.asdk.core.util.CoreData;

/**
 * The platform's state since GreePlatform.initialize.
 */
public class Core {
	private static final String TAG = Core.class.getSimpleName();
	private static Core sInstance;

	private final Context mContext;
	/** The Injector's instances, one per type, for this start of the platform. */
	final Map<Class<?>, Object> mInstances = new HashMap<Class<?>, Object>();

	private Core(Context context) {
		mContext = context;
	}

	public static void initialize(Context context) {
		// The application context is kept so that the instance never holds an activity.
		sInstance = new Core(context.getApplicationContext());
	}

	public static Core getInstance() {
		return sInstance;
	}

	public Context getContext() {
		return mContext;
	}

	public String getGreeAppPackageName() {
		return CoreData.get("greeAppPackageName");
	}

	public static String getAppVersion() {
		Context context = sInstance.mContext;
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			GLog.printStackTrace(TAG, e);
			// Returns null when the package manager cannot find this app's own package.
			return null;
		}
	}
}
