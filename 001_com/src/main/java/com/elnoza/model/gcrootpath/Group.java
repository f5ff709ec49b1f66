package com.elnoza.model.gcrootpath;

/**
 * Three groupings of GC-root paths: from GC roots, from GC roots by class, and from objects by
 * class.
 */
public enum Group {
	FROM_GC_ROOTS, FROM_GC_ROOTS_BY_CLASS, FROM_OBJECTS_BY_CLASS
}
