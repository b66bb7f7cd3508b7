package net.talveren.asdk.core.request;

import java.nio.charset.StandardCharsets;

/**
 * Body bytes to a String (UTF-8).
 */
public class StringConverter {
	public String convert(byte[] body) {
		// Malformed UTF-8 becomes U+FFFD instead of failing.
		return new String(body, StandardCharsets.UTF_8);
	}
}
