/*
 * Dominator-tree row type whose sort reuses DominatorTreeData.sortBy, typed for ClassLoaderDTData
 * instances.
 */
package com.elnoza.model.dominatortree;

import com.elnoza.util.entity.Order;

import java.util.Comparator;

public class ClassLoaderDTData extends DominatorTreeData {
	public static Comparator<ClassLoaderDTData> sort(String column, Order order) {
		return sortBy(column, order);
	}
}
