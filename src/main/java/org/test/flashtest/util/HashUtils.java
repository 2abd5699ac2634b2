package org.test.flashtest.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Short stable keys for long strings such as paths: the MD5 of the text's UTF-8 bytes, in
 * lower-case hex.
 */
public abstract class HashUtils {

	public static String hash(String text) throws NoSuchAlgorithmException {
		byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
		StringBuilder sb = new StringBuilder(digest.length * 2);
		for (byte b : digest) {
			sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		}
		return sb.toString();
	}

	/** The same key as {@link #hash(String)}. */
	public static String toHash(String text) throws NoSuchAlgorithmException {
		return hash(text);
	}
}
