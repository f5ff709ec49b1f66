/*
 * One row of GC-root data: a label, an object count, GC-root and class-item flags, and an object
 * id. A static sort builds a comparator from a column name and an Order.
 */
package com.elnoza.model.gcroot;

import com.elnoza.util.Helper;
import com.elnoza.util.entity.Order;

import java.util.Comparator;

public class GCRootData {
	private String label;
	private int objects;
	private boolean GCRoot;
	private int objectId;
	private boolean classItem;

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public int getObjects() {
		return objects;
	}

	public void setObjects(int objects) {
		this.objects = objects;
	}

	public boolean isGCRoot() {
		return GCRoot;
	}

	public void setGCRoot(boolean GCRoot) {
		this.GCRoot = GCRoot;
	}

	public int getObjectId() {
		return objectId;
	}

	public void setObjectId(int objectId) {
		this.objectId = objectId;
	}

	public boolean isClassItem() {
		return classItem;
	}

	public void setClassItem(boolean classItem) {
		this.classItem = classItem;
	}

	/**
	 * The accepted columns are the five field names, matched exactly. String.valueOf turns a null
	 * column into "null", which falls to default like any other unmatched name. In that case
	 * comparator reaches Helper.sort as null.
	 */
	public static Comparator<GCRootData> sort(String column, Order order) {
		Comparator<GCRootData> comparator = null;
		switch (String.valueOf(column)) {
		case "label":
			comparator = Helper.by(GCRootData::getLabel);
			break;
		case "objects":
			comparator = Helper.by(GCRootData::getObjects);
			break;
		case "GCRoot":
			comparator = Helper.by(GCRootData::isGCRoot);
			break;
		case "objectId":
			comparator = Helper.by(GCRootData::getObjectId);
			break;
		case "classItem":
			comparator = Helper.by(GCRootData::isClassItem);
			break;
		default:
			break;
		}
		return Helper.sort(comparator, order);
	}
}
