package com.elnoza.util.entity;

/**
 * One page of a list query: page numbers start at 1; column and order choose the sort, and the
 * search text filters rows.
 */
public class PaginationRequest {
	private final int page;
	private final int pageSize;
	private final Order order;
	private final String column;
	private final String searchText;

	public PaginationRequest(int page, int pageSize, Order order, String column, String searchText) {
		this.page = page;
		this.pageSize = pageSize;
		this.order = order;
		this.column = column;
		this.searchText = searchText;
	}

	public int getPageSize() {
		return pageSize;
	}

	public Order getOrder() {
		return order;
	}

	public String getColumn() {
		return column;
	}

	public String getSearchText() {
		return searchText;
	}

	public int from() {
		return (page - 1) * pageSize;
	}

	public int to(int total) {
		return Math.min(from() + pageSize, total);
	}
}
