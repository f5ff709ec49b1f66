package com.renvalor.heaphero.entity.eat;

/**
 * The level of the duplicate classes (and class loaders) table a request asks for: the classes, or
 * the class loaders under one.
 */
public enum DuplicateClass {

	CLASS, CLASSLOADER;

	/**
	 * Matches names ignoring case; any other string, and null, yields CLASS.
	 */
	public static DuplicateClass getlineantValueOf(String type) {
		return CLASSLOADER.name().equalsIgnoreCase(type) ? CLASSLOADER : CLASS;
	}
}
