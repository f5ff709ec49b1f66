/*
 * A local variable of a stack frame as a row: object id, label, sizes, an int type code, two flags
 * and prefix and suffix strings. Helper.createSearchPredicate matches on its label, and sort
 * builds the comparator for a column named exactly as a field.
 */
package com.elnoza.model.thread;

import com.elnoza.util.Helper;
import com.elnoza.util.entity.Order;

import java.util.Comparator;

public class LocalVariable {
	private int objectId;
	private String label;
	private long shallowSize;
	private long retainedSize;
	private int objectType;
	private boolean GCRoot;
	private boolean hasOutbound;
	private String prefix;
	private String suffix;

	public int getObjectId() {
		return objectId;
	}

	public void setObjectId(int objectId) {
		this.objectId = objectId;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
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

	public int getObjectType() {
		return objectType;
	}

	public void setObjectType(int objectType) {
		this.objectType = objectType;
	}

	public boolean isGCRoot() {
		return GCRoot;
	}

	public void setGCRoot(boolean GCRoot) {
		this.GCRoot = GCRoot;
	}

	public boolean isHasOutbound() {
		return hasOutbound;
	}

	public void setHasOutbound(boolean hasOutbound) {
		this.hasOutbound = hasOutbound;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getSuffix() {
		return suffix;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	/**
	 * Maps the column name to a key getter and hands it to Helper.sort. A null or unknown column,
	 * or a null order, yields a comparator under which every row is equal, so a stable sort keeps
	 * the list's order.
	 */
	public static Comparator<LocalVariable> sort(String column, Order order) {
		Comparator<LocalVariable> comparator = null;
		switch (String.valueOf(column)) {
		case "objectId":
			comparator = Helper.by(LocalVariable::getObjectId);
			break;
		case "label":
			comparator = Helper.by(LocalVariable::getLabel);
			break;
		case "shallowSize":
			comparator = Helper.by(LocalVariable::getShallowSize);
			break;
		case "retainedSize":
			comparator = Helper.by(LocalVariable::getRetainedSize);
			break;
		case "objectType":
			// Sorts numerically by the code, e.g. 0 before 3 when ascending.
			comparator = Helper.by(LocalVariable::getObjectType);
			break;
		// The case label keeps the capitalised field name, so a column sent as "gcRoot" matches no
		// case and leaves the rows unsorted.
		case "GCRoot":
			comparator = Helper.by(LocalVariable::isGCRoot);
			break;
		case "hasOutbound":
			comparator = Helper.by(LocalVariable::isHasOutbound);
			break;
		// Strings compare lexicographically with null first, so ascending gives null, then "",
		// then any text.
		case "prefix":
			comparator = Helper.by(LocalVariable::getPrefix);
			break;
		case "suffix":
			comparator = Helper.by(LocalVariable::getSuffix);
			break;
		default:
			break;
		}
		return Helper.sort(comparator, order);
	}
}
