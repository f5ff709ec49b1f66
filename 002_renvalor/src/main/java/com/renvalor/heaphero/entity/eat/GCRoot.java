package com.renvalor.heaphero.entity.eat;

/**
 * The level of the GC roots table a request asks for: the roots, the classes under a root, the
 * objects of a class, or (any other value) the objects an object refers to.
 */
public enum GCRoot {

	ROOT, CLASS, OBJECT, OBJECT_OUTBOUND;

	/**
	 * Matches names ignoring case; any other string, and null, yields OBJECT_OUTBOUND.
	 */
	public static GCRoot lineantValue(String type) {
		for (GCRoot root : values()) {
			if (root.name().equalsIgnoreCase(type)) {
				return root;
			}
		}
		return OBJECT_OUTBOUND;
	}
}
