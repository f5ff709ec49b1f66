/*
 * Maps each analysis request path, such as "/leak-suspect", to one enum constant and back. Each
 * constant stores its path string when it is constructed and exposes it through getRequestPath.
 * getLineantValue goes the other way: it tests an incoming path against the constants one after
 * another and returns the first match, or null when none match, so callers must handle that null
 * themselves.
 */
package com.renvalor.heaphero.entity.superpower;

public enum Path {
	PROBLEM("/problem"),
	OVERVIEW("/overview"),
	LEAK_SUSPECT("/leak-suspect"),
	TOP_CONSUMER("/top-consumer"),
	HISTOGRAM("/histogram"),
	GC_ROOT("/gc-root"),
	DOMINATOR_TREE("/dominator-tree"),
	D_CLASS("/d-class"),
	CLASSLOADER("/classloader"),
	DIRECT_BYTE_BUFFER("/direct-byte-buffer"),
	SYS_PROPERTIES("/system-properties"),
	THREAD("/thread"),
	THREAD_BY_ID("/get-thread-by-id"),
	THREAD_STACKTRACE("/thread-stacktrace"),
	UNREACHABLE_OBJECT("/unreachable-object"),
	HEAP_STATISTICS("/heap-statistics"),
	D_STRING("/d-string"),
	D_OBJECT("/d-object"),
	D_PRIMITIVE_ARRAY("/d-primitive-array"),
	I_COLLECTION("/i-collection"),
	I_OBJECT_ARRAY("/i-object-array"),
	I_PRIMITIVE_ARRAY("/i-primitive-array"),
	OBJECT_HEADER("/object-header"),
	BOXED_NUMBBER("/boxed-number"),
	FINALIZATION("/finalization"),
	HEAP_SETTINGS("/heap-settings"),
	INSPECTOR_OVERVIEW("/inspector-overview"),
	INSPECTOR_FIELD("/inspector-field"),	
	INSPECTOR_STATIC("/inspector-static"),
	INSPECTOR_VALUE("/inspector-value"),	
	FILENAME("/filename");
	
	/**
	 * Set once by the constructor and never changed by the code here; every declared value starts
	 * with a slash.
	 */
	private String requestPath;

	private Path(String requestPath) {
		this.requestPath = requestPath;
	}
	
	public String getRequestPath() {
		return requestPath;
	}
	
    /**
     * Matching ignores case, so "/Leak-Suspect" returns LEAK_SUSPECT, but it is otherwise exact:
     * "leak-suspect" without the slash, or "/leak-suspect/" with a trailing one, returns null. A
     * null argument also returns null, because equalsIgnoreCase(null) is false for every constant.
     * All path strings differ, so the order of the checks does not change which constant is
     * returned. A constant added to the enum is only found here if a matching line is also added
     * below.
     */
    public static Path getLineantValue(String requestPath) {
        if (OVERVIEW.getRequestPath().equalsIgnoreCase(requestPath)) return OVERVIEW;
        if (LEAK_SUSPECT.getRequestPath().equalsIgnoreCase(requestPath)) return LEAK_SUSPECT;
        if (TOP_CONSUMER.getRequestPath().equalsIgnoreCase(requestPath)) return TOP_CONSUMER;
        if (HISTOGRAM.getRequestPath().equalsIgnoreCase(requestPath)) return HISTOGRAM;
        if (GC_ROOT.getRequestPath().equalsIgnoreCase(requestPath)) return GC_ROOT;
        if (DOMINATOR_TREE.getRequestPath().equalsIgnoreCase(requestPath)) return DOMINATOR_TREE;
        if (D_CLASS.getRequestPath().equalsIgnoreCase(requestPath)) return D_CLASS;
        if (CLASSLOADER.getRequestPath().equalsIgnoreCase(requestPath)) return CLASSLOADER;
        if (DIRECT_BYTE_BUFFER.getRequestPath().equalsIgnoreCase(requestPath)) return DIRECT_BYTE_BUFFER;
        if (SYS_PROPERTIES.getRequestPath().equalsIgnoreCase(requestPath)) return SYS_PROPERTIES;
        if (THREAD.getRequestPath().equalsIgnoreCase(requestPath)) return THREAD;
        if (THREAD_STACKTRACE.getRequestPath().equalsIgnoreCase(requestPath)) return THREAD_STACKTRACE;
        if (THREAD_BY_ID.getRequestPath().equalsIgnoreCase(requestPath)) return THREAD_BY_ID;
        if (UNREACHABLE_OBJECT.getRequestPath().equalsIgnoreCase(requestPath)) return UNREACHABLE_OBJECT;
        if (HEAP_STATISTICS.getRequestPath().equalsIgnoreCase(requestPath)) return HEAP_STATISTICS;
        if (D_STRING.getRequestPath().equalsIgnoreCase(requestPath)) return D_STRING;
        if (D_OBJECT.getRequestPath().equalsIgnoreCase(requestPath)) return D_OBJECT;
        if (D_PRIMITIVE_ARRAY.getRequestPath().equalsIgnoreCase(requestPath)) return D_PRIMITIVE_ARRAY;
        if (I_COLLECTION.getRequestPath().equalsIgnoreCase(requestPath)) return I_COLLECTION;
        if (I_OBJECT_ARRAY.getRequestPath().equalsIgnoreCase(requestPath)) return I_OBJECT_ARRAY;
        if (I_PRIMITIVE_ARRAY.getRequestPath().equalsIgnoreCase(requestPath)) return I_PRIMITIVE_ARRAY;
        if (OBJECT_HEADER.getRequestPath().equalsIgnoreCase(requestPath)) return OBJECT_HEADER;
        if (BOXED_NUMBBER.getRequestPath().equalsIgnoreCase(requestPath)) return BOXED_NUMBBER;
        if (FINALIZATION.getRequestPath().equalsIgnoreCase(requestPath)) return FINALIZATION;
        if (HEAP_SETTINGS.getRequestPath().equalsIgnoreCase(requestPath)) return HEAP_SETTINGS;
        if (HEAP_STATISTICS.getRequestPath().equalsIgnoreCase(requestPath)) return HEAP_STATISTICS;
        if (INSPECTOR_OVERVIEW.getRequestPath().equalsIgnoreCase(requestPath)) return INSPECTOR_OVERVIEW;
        if (INSPECTOR_FIELD.getRequestPath().equalsIgnoreCase(requestPath)) return INSPECTOR_FIELD;
        if (INSPECTOR_STATIC.getRequestPath().equalsIgnoreCase(requestPath)) return INSPECTOR_STATIC;
        if (INSPECTOR_VALUE.getRequestPath().equalsIgnoreCase(requestPath)) return INSPECTOR_VALUE;
        // PROBLEM is declared first but tested near the end; with distinct paths this only affects
        // how many comparisons run before "/problem" is found.
        if (PROBLEM.getRequestPath().equalsIgnoreCase(requestPath)) return PROBLEM;
        if (FILENAME.getRequestPath().equalsIgnoreCase(requestPath)) return FILENAME;
        // Reached for any path not listed above, including the empty string and null.
        return null;
    }
}
