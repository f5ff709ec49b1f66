package com.elnoza.model.dominatortree;

/**
 * Four dominator-tree groupings: none, by class, by class loader, and by package.
 */
public enum Grouping {
	NONE, BY_CLASS, BY_CLASSLOADER, BY_PACKAGE
}
