/*
 * Normalizes optional text: for example "  ab " gives "ab", and "   " gives null.
 */
package com.jalvivio.client.android.util;

public class StringUtil {

	/**
	 * Returns the trimmed text, or null when the text is null or holds only white space.
	 */
	public static String trimOrNull(String s) {
		if (s == null) {
			return null;
		}
		s = s.trim();
		return s.length() == 0 ? null : s;
	}
}
