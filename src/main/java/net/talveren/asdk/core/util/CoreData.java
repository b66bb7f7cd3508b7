/*
 * A process-wide string map of settings; get and put synchronize on the class, so any thread may
 * call them.
 */
package net.talveren.asdk.core.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The settings given to GreePlatform.initialize.
 */
public class CoreData {
	private static final Map<String, String> sData = new HashMap<String, String>();

	public static synchronized String get(String key) {
		return sData.get(key);
	}

	public static synchronized void put(String key, String value) {
		sData.put(key, value);
	}
}
