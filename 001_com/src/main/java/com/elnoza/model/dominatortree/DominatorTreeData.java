/*
 * A mutable dominator-tree row: id, label, object count, shallow and retained sizes, a double
 * percent, GC-root flag, type code, prefix and suffix. It also holds the shared comparator factory
 * that each subclass's static sort calls. The four subclasses add no fields of their own. They
 * therefore share this layout and accept the same column names.
 */
package com.elnoza.model.dominatortree;

import com.elnoza.util.Helper;
import com.elnoza.util.entity.Order;

import java.util.Comparator;

public class DominatorTreeData {
	private int objectId;
	private String label;
	private int objects;
	private long shallowSize;
	private long retainedSize;
	private double percent;
	private boolean GCRoot;
	private int objectType;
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

	public long getRetainedSize() {
		return retainedSize;
	}

	public void setRetainedSize(long retainedSize) {
		this.retainedSize = retainedSize;
	}

	public double getPercent() {
		return percent;
	}

	public void setPercent(double percent) {
		this.percent = percent;
	}

	public boolean isGCRoot() {
		return GCRoot;
	}

	public void setGCRoot(boolean GCRoot) {
		this.GCRoot = GCRoot;
	}

	public int getObjectType() {
		return objectType;
	}

	public void setObjectType(int objectType) {
		this.objectType = objectType;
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

	/** Each subclass's sort hands on to this one, typed for that subclass. */
	protected static <T extends DominatorTreeData> Comparator<T> sortBy(String column, Order order) {
		// The comparator is built over the base type so that one switch serves every subclass.
		// String.valueOf turns a null column into "null", which matches no case, just like any
		// unknown name. In either case comparator is left null.
		Comparator<DominatorTreeData> comparator = null;
		switch (String.valueOf(column)) {
		case "objectId":
			comparator = Helper.by(DominatorTreeData::getObjectId);
			break;
		case "label":
			comparator = Helper.by(DominatorTreeData::getLabel);
			break;
		case "objects":
			comparator = Helper.by(DominatorTreeData::getObjects);
			break;
		case "shallowSize":
			comparator = Helper.by(DominatorTreeData::getShallowSize);
			break;
		case "retainedSize":
			comparator = Helper.by(DominatorTreeData::getRetainedSize);
			break;
		case "percent":
			comparator = Helper.by(DominatorTreeData::getPercent);
			break;
		case "GCRoot":
			comparator = Helper.by(DominatorTreeData::isGCRoot);
			break;
		case "objectType":
			comparator = Helper.by(DominatorTreeData::getObjectType);
			break;
		case "prefix":
			comparator = Helper.by(DominatorTreeData::getPrefix);
			break;
		case "suffix":
			comparator = Helper.by(DominatorTreeData::getSuffix);
			break;
		default:
			break;
		}
		// A Comparator<DominatorTreeData> is not a Comparator<T> under Java generics, because
		// generic types are invariant. The method reference therefore wraps sorted's compare in a
		// new Comparator<T>. This compiles because every T extends DominatorTreeData.
		Comparator<DominatorTreeData> sorted = Helper.sort(comparator, order);
		return sorted::compare;
	}
}
