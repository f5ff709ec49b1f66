/*
 * A mutable bean for one heap object: id, label, int type code, address text, shallow and retained
 * sizes, GC-root and inbound/outbound flags, and prefix and suffix text. It also has a static
 * factory that builds comparators over those fields. A caller picks a column by field name
 * together with an Order. sort hands the matching getter to Helper.by, then hands that comparator
 * and the Order to Helper.sort.
 */
package com.elnoza.model.common;

import com.elnoza.util.Helper;
import com.elnoza.util.entity.Order;

import java.util.Comparator;

public class JavaObject {
	private int objectId;
	private String label;
	private int objectType;
	private String objectAddress;
	private long shallowSize;
	private long retainedSize;
	/**
	 * The field name starts with a capital letter, so its accessors are isGCRoot and setGCRoot and
	 * its sort column is "GCRoot".
	 */
	private boolean GCRoot;
	private boolean hasInbound;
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

	public int getObjectType() {
		return objectType;
	}

	public void setObjectType(int objectType) {
		this.objectType = objectType;
	}

	public String getObjectAddress() {
		return objectAddress;
	}

	public void setObjectAddress(String objectAddress) {
		this.objectAddress = objectAddress;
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

	public boolean isGCRoot() {
		return GCRoot;
	}

	public void setGCRoot(boolean GCRoot) {
		this.GCRoot = GCRoot;
	}

	public boolean isHasInbound() {
		return hasInbound;
	}

	public void setHasInbound(boolean hasInbound) {
		this.hasInbound = hasInbound;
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
	 * The column must equal a field name exactly, including case, e.g. "retainedSize" or
	 * "hasOutbound". String.valueOf turns a null column into the text "null", which matches no
	 * case. So a null or unknown name falls to default, and comparator is still null when it is
	 * passed to Helper.sort.
	 */
	public static Comparator<JavaObject> sort(String column, Order order) {
		Comparator<JavaObject> comparator = null;
		switch (String.valueOf(column)) {
		case "objectId":
			comparator = Helper.by(JavaObject::getObjectId);
			break;
		case "label":
			comparator = Helper.by(JavaObject::getLabel);
			break;
		case "objectType":
			comparator = Helper.by(JavaObject::getObjectType);
			break;
		case "objectAddress":
			comparator = Helper.by(JavaObject::getObjectAddress);
			break;
		case "shallowSize":
			comparator = Helper.by(JavaObject::getShallowSize);
			break;
		case "retainedSize":
			comparator = Helper.by(JavaObject::getRetainedSize);
			break;
		case "GCRoot":
			comparator = Helper.by(JavaObject::isGCRoot);
			break;
		case "hasInbound":
			comparator = Helper.by(JavaObject::isHasInbound);
			break;
		case "hasOutbound":
			comparator = Helper.by(JavaObject::isHasOutbound);
			break;
		case "prefix":
			comparator = Helper.by(JavaObject::getPrefix);
			break;
		case "suffix":
			comparator = Helper.by(JavaObject::getSuffix);
			break;
		default:
			break;
		}
		return Helper.sort(comparator, order);
	}
}
