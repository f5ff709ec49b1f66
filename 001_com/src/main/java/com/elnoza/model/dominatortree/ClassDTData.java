/*
 * Dominator-tree row type whose sort reuses DominatorTreeData.sortBy, typed for ClassDTData.
 */
package com.elnoza.model.dominatortree;

import com.elnoza.util.entity.Order;

import java.util.Comparator;

public class ClassDTData extends DominatorTreeData {
	public static Comparator<ClassDTData> sort(String column, Order order) {
		return sortBy(column, order);
	}
}
