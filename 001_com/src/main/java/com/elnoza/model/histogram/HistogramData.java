/*
 * One histogram row: a label, an object id, an int type code, shallow and retained sizes, and a
 * long object count. A static sort maps a column name and an Order to a comparator.
 */
package com.elnoza.model.histogram;

import com.elnoza.util.Helper;
import com.elnoza.util.entity.Order;

import java.util.Comparator;

public class HistogramData {
	private String label;
	private int objectId;
	private int type;
	private long shallowSize;
	private long retainedSize;
	/**
	 * This count is a long, whereas similar counts such as DominatorTreeData.objects are int.
	 */
	private long objects;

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

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public long getShallowSize() {
		return shallowSize;
	}

	public void setShallowSize(long shallowSize) {
		this.shallowSize = shallowSize;
	}

	public long getRetainedSize() {
		return retainedSize;
	}

	public void setRetainedSize(long retainedSize) {
		this.retainedSize = retainedSize;
	}

	public long getObjects() {
		return objects;
	}

	public void setObjects(long objects) {
		this.objects = objects;
	}

	/**
	 * The column must equal one of the six field names, e.g. "shallowSize". Here the type code's
	 * column is "type", whereas JavaObject and DominatorTreeData use "objectType". A null column
	 * becomes "null" through String.valueOf and, like any unknown name, leaves comparator null for
	 * Helper.sort.
	 */
	public static Comparator<HistogramData> sort(String column, Order order) {
		Comparator<HistogramData> comparator = null;
		switch (String.valueOf(column)) {
		case "label":
			comparator = Helper.by(HistogramData::getLabel);
			break;
		case "objectId":
			comparator = Helper.by(HistogramData::getObjectId);
			break;
		case "type":
			comparator = Helper.by(HistogramData::getType);
			break;
		case "shallowSize":
			comparator = Helper.by(HistogramData::getShallowSize);
			break;
		case "retainedSize":
			comparator = Helper.by(HistogramData::getRetainedSize);
			break;
		case "objects":
			comparator = Helper.by(HistogramData::getObjects);
			break;
		default:
			break;
		}
		return Helper.sort(comparator, order);
	}
}
