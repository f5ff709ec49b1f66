package com.renvalor.util;

public class MathUtil {

	/**
	 * "0x3256" gives "12886". Text without the 0x prefix is taken as already decimal and returned
	 * as it is; null or text that is not a number gives null.
	 */
	public static String convertHexToDecimal(String hex) {
		if (!StringUtil.isValid(hex)) {
			return null;
		}
		try {
			String text = hex.trim();
			if (text.startsWith("0x") || text.startsWith("0X")) {
				return String.valueOf(Long.parseLong(text.substring(2), 16));
			}
			return String.valueOf(Long.parseLong(text));
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
