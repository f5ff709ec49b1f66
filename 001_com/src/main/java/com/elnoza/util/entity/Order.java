/*
 * Sort direction with static checks that compare by identity, so a null order is neither ascending
 * nor descending.
 */
package com.elnoza.util.entity;

public enum Order {
	ASC, DESC;

	public static boolean isAscendingOrder(Order order) {
		return (Order.ASC == order) ? Boolean.TRUE : Boolean.FALSE;
	}

	public static boolean isDescendingOrder(Order order) {
		return (Order.DESC == order) ? Boolean.TRUE : Boolean.FALSE;
	}
}
