/*
 * A row of the unreachable-objects list. Helper.createSearchPredicate matches its label, and sort
 * orders a list of rows by one of four columns.
 */
package com.elnoza.model.unreachableobjects;

import com.elnoza.util.Helper;
import com.elnoza.util.entity.Order;

import java.util.Comparator;

public class UnreachableObjectData {
	private String label;
	private int objectId;
	private int objects;
	private long shallowSize;

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public int getObjectId() {
		return objectId;
	}

	public void setObjectId(int objectId) {
		this.objectId = objectId;
	}

	public int getObjects() {
		return objects;
	}

	public void setObjects(int objects) {
		this.objects = objects;
	}

	public long getShallowSize() {
		return shallowSize;
	}

	public void setShallowSize(long shallowSize) {
		this.shallowSize = shallowSize;
	}

	/**
	 * Known columns are label, objectId, objects and shallowSize; any other name, or null, gives a
	 * comparator that keeps the list's order. For example, "objects" with an order that
	 * Order.isDescendingOrder accepts puts a row of 500 objects before one of 20.
	 */
	public static Comparator<UnreachableObjectData> sort(String column, Order order) {
		Comparator<UnreachableObjectData> comparator = null;
		switch (String.valueOf(column)) {
		case "label":
			comparator = Helper.by(UnreachableObjectData::getLabel);
			break;
		case "objectId":
			comparator = Helper.by(UnreachableObjectData::getObjectId);
			break;
		case "objects":
			comparator = Helper.by(UnreachableObjectData::getObjects);
			break;
		case "shallowSize":
			comparator = Helper.by(UnreachableObjectData::getShallowSize);
			break;
		default:
			break;
		}
		return Helper.sort(comparator, order);
	}
}
