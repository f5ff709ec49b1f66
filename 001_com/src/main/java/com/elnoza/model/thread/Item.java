/*
 * One row of a thread list: the thread's name, object, sizes, context class loader and flags.
 * Helper.createSearchPredicate filters rows by name, and sort builds a comparator for a column
 * named exactly as a field.
 */
package com.elnoza.model.thread;

import com.elnoza.util.Helper;
import com.elnoza.util.entity.Order;

import java.util.Comparator;

public class Item {
	private String name;
	private String object;
	private int objectId;
	private long retainedSize;
	private long shallowSize;
	private String contextClassLoader;
	private boolean daemon;
	private boolean hasStack;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getObject() {
		return object;
	}

	public void setObject(String object) {
		this.object = object;
	}

	public int getObjectId() {
		return objectId;
	}

	public void setObjectId(int objectId) {
		this.objectId = objectId;
	}

	public long getRetainedSize() {
		return retainedSize;
	}

	public void setRetainedSize(long retainedSize) {
		this.retainedSize = retainedSize;
	}

	public long getShallowSize() {
		return shallowSize;
	}

	public void setShallowSize(long shallowSize) {
		this.shallowSize = shallowSize;
	}

	public String getContextClassLoader() {
		return contextClassLoader;
	}

	public void setContextClassLoader(String contextClassLoader) {
		this.contextClassLoader = contextClassLoader;
	}

	public boolean isDaemon() {
		return daemon;
	}

	public void setDaemon(boolean daemon) {
		this.daemon = daemon;
	}

	public boolean isHasStack() {
		return hasStack;
	}

	public void setHasStack(boolean hasStack) {
		this.hasStack = hasStack;
	}

	/**
	 * Picks a key getter by column name and passes it to Helper.sort, which reverses it for a
	 * descending order. An unknown column leaves the comparator null, and so does a null order at
	 * the Helper.sort step; Helper.sort then returns a comparator that rates every pair equal, so
	 * a stable sort keeps the rows' order.
	 */
	public static Comparator<Item> sort(String column, Order order) {
		Comparator<Item> comparator = null;
		// A switch on a null String throws NullPointerException. String.valueOf turns null into
		// "null", which falls through to default.
		switch (String.valueOf(column)) {
		case "name":
			// Helper.by puts a null name first when ascending. Reversing also reverses the nulls,
			// so descending puts it last.
			comparator = Helper.by(Item::getName);
			break;
		case "object":
			comparator = Helper.by(Item::getObject);
			break;
		case "objectId":
			comparator = Helper.by(Item::getObjectId);
			break;
		case "retainedSize":
			comparator = Helper.by(Item::getRetainedSize);
			break;
		case "shallowSize":
			comparator = Helper.by(Item::getShallowSize);
			break;
		case "contextClassLoader":
			comparator = Helper.by(Item::getContextClassLoader);
			break;
		case "daemon":
			// Booleans compare false before true, so ascending puts non-daemon rows first.
			comparator = Helper.by(Item::isDaemon);
			break;
		case "hasStack":
			comparator = Helper.by(Item::isHasStack);
			break;
		default:
			break;
		}
		return Helper.sort(comparator, order);
	}
}
