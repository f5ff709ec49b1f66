package com.renvalor.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.regex.Pattern;

/**
 * Base64 (standard alphabet, UTF-8 text) and MD5 helpers.
 */
public class CodecUtil {

	private static final Pattern BASE64 = Pattern.compile("^[A-Za-z0-9+/]*={0,2}$");

	private CodecUtil() {
	}

	public static String base64Encode(String value) {
		return Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * @throws IllegalArgumentException when the value is not base64.
	 */
	public static String base64Decode(String value) {
		return new String(Base64.getDecoder().decode(value.trim()), StandardCharsets.UTF_8);
	}

	/**
	 * @return true when the value has the base64 alphabet, padding and length; a 32-digit hex
	 *         string passes too.
	 */
	public static boolean isBase64(String value) {
		if (!StringUtil.isValid(value)) {
			return Boolean.FALSE;
		}
		String trimmed = value.trim();
		if (trimmed.length() % 4 != 0 || !BASE64.matcher(trimmed).matches()) {
			return Boolean.FALSE;
		}
		try {
			Base64.getDecoder().decode(trimmed);
			return Boolean.TRUE;
		} catch (IllegalArgumentException e) {
			return Boolean.FALSE;
		}
	}

	/**
	 * @return the lower-case hex MD5 of the UTF-8 bytes.
	 */
	public static String md5Hex(String value) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
