/*
 * Null-tolerant string helpers for blank tests, case-aware prefix, suffix and substring checks,
 * literal replacement and character trimming; trimChar alone requires a non-null string.
 */
package org.test.flashtest.util;

public abstract class StringUtils {
	/**
	 * Whitespace-only strings count as blank, so "  " yields defaultStr.
	 */
	public static String defaultIfBlank(String str, String defaultStr) {
		return str == null || str.trim().equals("") ? defaultStr : str;
	}

	/**
	 * Slides a case-insensitive window over str; a longer searchStr makes max negative so nothing
	 * matches, and an empty searchStr matches at index 0.
	 */
	public static boolean containsIgnoreCase(String str, String searchStr) {
		if (str == null || searchStr == null) {
			return false;
		}
		final int len = searchStr.length();
		final int max = str.length() - len;
		for (int i = 0; i <= max; i++) {
			if (str.regionMatches(true, i, searchStr, 0, len)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Two nulls count as a match; exactly one null does not.
	 */
	public static boolean endsWith(String str, String suffix, boolean ignoreCase) {
		if (str == null || suffix == null) {
			return (str == null && suffix == null);
		}
		if (suffix.length() > str.length()) {
			return false;
		}
		return str.regionMatches(ignoreCase, str.length() - suffix.length(), suffix, 0, suffix.length());
	}

	public static boolean isNotEmpty(String str) {
		return !isEmpty(str);
	}

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * Replaces literal, non-overlapping matches left to right: replace("aaa", "aa", "b") gives
	 * "ba", the last a being too near the end to start a match.
	 */
	public static String replace(String str, String searchStr, String replacement) {
		if (str == null || searchStr == null || replacement == null || searchStr.length() == 0) {
			return str;
		}
		StringBuilder sb = new StringBuilder();
		final char[] chars = str.toCharArray();
		final int strLen = chars.length;
		final char[] patternChars = searchStr.toCharArray();
		final int patternLen = patternChars.length;
		for (int i = 0; i < strLen; i++) {
			char ch = chars[i];
			if (ch == patternChars[0] && i + patternLen <= strLen) {
				int k = 1;
				for (k = 1; k < patternLen; k++) {
					if (chars[i + k] != patternChars[k]) {
						sb.append(chars[i]);
						break;
					}
				}
				if (k >= patternLen) {
					sb.append(replacement);
					i = i + patternLen - 1;
				}
			} else {
				sb.append(ch);
			}
		}
		return sb.toString();
	}

	public static boolean startsWith(String str, String prefix, boolean ignoreCase) {
		if (str == null || prefix == null) {
			return (str == null && prefix == null);
		}
		if (prefix.length() > str.length()) {
			return false;
		}
		return str.regionMatches(ignoreCase, 0, prefix, 0, prefix.length());
	}

	/**
	 * Strips trimChar from both ends: trimChar("--a--", '-') gives "a", and a string made only of
	 * trimChar gives "" because startIdx passes endIdx.
	 */
	public static String trimChar(String str, char trimChar) {
		int startIdx = 0;
		int endIdx = str.length() - 1;
		boolean startTrim = true;
		int idx = 0;
		while (startIdx <= endIdx) {
			idx = startTrim ? startIdx : endIdx;
			boolean isTrimChar = str.charAt(idx) == trimChar;
			if (startTrim) {
				if (isTrimChar) {
					startIdx++;
				} else {
					startTrim = false;
				}
			} else {//endTrim
				if (isTrimChar) {
					endIdx--;
				} else {
					break;
				}
			}
		}
		return str.substring(startIdx, endIdx + 1);
	}

	/**
	 * trimTrailingChar("a//", '/') gives "a"; null and "" come back unchanged.
	 */
	public static String trimTrailingChar(String str, char trimChar) {
		if (null == str || str.isEmpty()) {
			return str;
		}
		int last = str.length() - 1;
		while (last >= 0 && str.charAt(last) == trimChar) {
			last--;
		}
		if (last < 0) {
			return "";
		}
		return str.substring(0, last + 1);
	}
}
