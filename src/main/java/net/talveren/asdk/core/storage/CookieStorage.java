package net.talveren.asdk.core.storage;

import android.webkit.CookieManager;

import net.talveren.asdk.core.util.CoreData;

import org.apache.http.Header;
import org.apache.http.HeaderIterator;

/**
 * Keeps the server's cookies; GreeRequest sends them back.
 */
public class CookieStorage {
	public static void setCookie(HeaderIterator iterator) {
		CookieManager manager = CookieManager.getInstance();
		// A null iterator stores nothing.
		while (iterator != null && iterator.hasNext()) {
			Header header = iterator.nextHeader();
			if ("Set-Cookie".equalsIgnoreCase(header.getName())) {
				// Every cookie is stored for serverUrl, whatever URL sent it, so getCookie returns
				// it only for URLs on that server.
				manager.setCookie(CoreData.get("serverUrl"), header.getValue());
			}
		}
	}

	/** @return the cookies kept for the URL, or null */
	public static String getCookie(String url) {
		return CookieManager.getInstance().getCookie(url);
	}
}
