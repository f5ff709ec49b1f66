/*
 * Groups two lists, single large objects and per-class entries. Both are null until set, and the
 * getters return the stored lists themselves.
 */
package com.elnoza.model.topconsumer;

import java.util.List;

public class TopConsumer {
	private List<LargeObject> largeObject;
	private List<LargeObjectByClass> largeOByClass;

	public List<LargeObject> getLargeObject() {
		return largeObject;
	}

	public void setLargeObject(List<LargeObject> largeObject) {
		this.largeObject = largeObject;
	}

	public List<LargeObjectByClass> getLargeOByClass() {
		return largeOByClass;
	}

	public void setLargeOByClass(List<LargeObjectByClass> largeOByClass) {
		this.largeOByClass = largeOByClass;
	}
}
