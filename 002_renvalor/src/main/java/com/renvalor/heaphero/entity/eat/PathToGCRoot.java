package com.renvalor.heaphero.entity.eat;

/**
 * What a path-to-GC-roots request asks for: the paths of one object, the merged paths of a class's
 * objects, or the children of a node of the merged paths.
 */
public enum PathToGCRoot {

	PATH_TO_GC_ROOT, MERGE_PATH_TO_GC_ROOT, CHILDREN_MERGE_PATH_TO_GC_ROOT;

	/**
	 * Matches names ignoring case; any other string, and null, yields PATH_TO_GC_ROOT.
	 */
	public static PathToGCRoot getlineantValueOf(String type) {
		for (PathToGCRoot path : values()) {
			if (path.name().equalsIgnoreCase(type)) {
				return path;
			}
		}
		return PATH_TO_GC_ROOT;
	}
}
