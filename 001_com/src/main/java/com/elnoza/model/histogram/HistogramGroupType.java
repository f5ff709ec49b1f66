/*
 * Four groupings of histogram rows: class, superclass, class loader, package.
 */
package com.elnoza.model.histogram;

public enum HistogramGroupType {
	BY_CLASS, BY_SUPERCLASS, BY_CLASSLOADER, BY_PACKAGE
}
