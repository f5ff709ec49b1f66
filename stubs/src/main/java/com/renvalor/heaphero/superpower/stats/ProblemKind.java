// Stand-in for the embedded heap analyser the code calls SuperPower, which no registry serves (see README "Stand-ins").
package com.renvalor.heaphero.superpower.stats;

/** The kinds of wasted memory the analysis finds objects for. */
public enum ProblemKind {
	DUP_STRINGS, DUP_OTHER_OBJECTS, DUP_PRIMITIVE_ARRAYS, BAD_COLLECTIONS, BAD_OBJ_ARRAYS, BAD_PRIMITIVE_ARRAYS,
	BOXED_NUMBERS
}
