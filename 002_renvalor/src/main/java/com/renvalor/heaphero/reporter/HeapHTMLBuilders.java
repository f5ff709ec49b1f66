package com.renvalor.heaphero.reporter;

/**
 * Text shared by the heap report builders.
 */
public class HeapHTMLBuilders {

	public static final String RE_FAILED = "<p>Sorry! Failed to load the recommendations.</p>";
}
