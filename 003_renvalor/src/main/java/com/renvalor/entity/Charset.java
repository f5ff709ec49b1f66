package com.renvalor.entity;

/**
 * Character sets the application names.
 */
public enum Charset {
	UTF_8("UTF-8");

	private final String charset;

	Charset(String charset) {
		this.charset = charset;
	}

	public String getCharset() {
		return charset;
	}

	/**
	 * @return true when the JVM supports the named character set.
	 */
	public static boolean isValidCharset(String name) {
		try {
			return name != null && java.nio.charset.Charset.isSupported(name);
		} catch (Exception e) {
			return Boolean.FALSE;
		}
	}
}
