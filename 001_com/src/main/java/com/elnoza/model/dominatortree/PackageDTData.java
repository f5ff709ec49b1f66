/*
 * Dominator tree rows whose comparator for a column and order comes from the inherited sortBy.
 */
package com.elnoza.model.dominatortree;

import com.elnoza.util.entity.Order;

import java.util.Comparator;

public class PackageDTData extends DominatorTreeData {
	public static Comparator<PackageDTData> sort(String column, Order order) {
		return sortBy(column, order);
	}
}
