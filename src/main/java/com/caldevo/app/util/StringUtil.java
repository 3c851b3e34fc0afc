package com.caldevo.app.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Text helpers of the customer's beans and pages.
 */
public class StringUtil {
	/**
	 * Writes every character as a \\uXXXX escape, so a where clause that holds Chinese text is plain
	 * ASCII. For example, "(A" becomes "\\u0028\\u0041".
	 */
	public static String string2Unicode(String str) {
		StringBuilder unicode = new StringBuilder();
		for (char c : str.toCharArray()) {
			// %04x pads to four hex digits, so every char, including a UTF-16 surrogate half,
			// becomes exactly six characters.
			unicode.append(String.format("\\u%04x", (int) c));
		}
		return unicode.toString();
	}

	/**
	 * The reverse of string2Unicode: each \\uXXXX escape back to its character, other text as it is.
	 */
	public static String unicode2String(String str) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < str.length(); i++) {
			// An escape is read only when all four hex digits fit in the string; a shorter tail is
			// copied as plain characters. i += 5 plus the loop's own increment skips the six
			// characters just read.
			if (str.startsWith("\\u", i) && i + 6 <= str.length()) {
				text.append((char) Integer.parseInt(str.substring(i + 2, i + 6), 16));
				i += 5;
			} else {
				text.append(str.charAt(i));
			}
		}
		return text.toString();
	}

	/** URL encoding (UTF-8) for a query parameter. */
	public static String encode(String str) {
		try {
			return URLEncoder.encode(str, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** True for null or "". */
	public static boolean isEmpty(String str) {
		return str == null || str.isEmpty();
	}

	/** null becomes "". */
	public static String emptyStr(String str) {
		return str == null ? "" : str;
	}
}
