/*
 * Dominator-tree row type whose sort reuses DominatorTreeData.sortBy, typed for DefaultDTData
 * instances.
 */
package com.elnoza.model.dominatortree;

import com.elnoza.util.entity.Order;

import java.util.Comparator;

public class DefaultDTData extends DominatorTreeData {
	public static Comparator<DefaultDTData> sort(String column, Order order) {
		return sortBy(column, order);
	}
}
