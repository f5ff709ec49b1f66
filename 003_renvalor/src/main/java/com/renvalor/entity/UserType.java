/*
 * Account tiers parsed from their constant names ignoring case; null or unmatched text gives null
 * rather than an exception.
 */
package com.renvalor.entity;

public enum UserType {
	BASIC, PREMIUM, PREMIUM_PP;
	
	public static UserType lineantValueOf(String userTypeString) {
		if (userTypeString == null) {
			return null;
		}
		if (userTypeString.equalsIgnoreCase(BASIC.toString())) {
			return BASIC;
		}
		if (userTypeString.equalsIgnoreCase(PREMIUM.toString())) {
			return PREMIUM;
		}
		if (userTypeString.equalsIgnoreCase(PREMIUM_PP.toString())) {
			return PREMIUM_PP;
		}
		return null;
	}
}
