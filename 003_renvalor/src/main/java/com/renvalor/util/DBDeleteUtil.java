package com.renvalor.util;

/**
 * Guard the delete-all DAO methods call first.
 */
public class DBDeleteUtil {

	private DBDeleteUtil() {
	}

	/**
	 * @return true only in a test context (TContext.isTest()).
	 */
	public static boolean canDelete() {
		return TContext.isTest();
	}
}
