/*
 * Turns a report table's request parameters into a DataTableRequest, with intParam parsing each
 * numeric parameter so that a missing or malformed value falls back to a default instead of
 * failing.
 */
package com.renvalor.common.pagination.util;

import com.elnoza.util.entity.Order;
import com.renvalor.heaphero.entity.eat.DataTableRequest;
import com.renvalor.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Reads the parameters a report table sends.
 */
public class PaginationUtility {

	/**
	 * Used both when length is absent and when it is 0 or negative.
	 */
	public static final int DEFAULT_PAGE_SIZE = 10;

	/**
	 * The DataTables parameters (draw, start, length, order[0][column], order[0][dir],
	 * columns[i][data], search[value]) and the heap report's own (type, groupBy, parentId, originId,
	 * rootNodeIndex, classNodeIndex, skip, idPathInResultTree as "1,2,3" or "[1,2,3]",
	 * isFirstNonNativeFrame, stackNodeIndex, isRootNode, packageName). Pages count from 1; a missing
	 * or non-positive length gives DEFAULT_PAGE_SIZE rows; the order is descending unless "asc".
	 */
	public static DataTableRequest getEATParams(HttpServletRequest request) {
		DataTableRequest dtr = new DataTableRequest();
		dtr.setRequest(request);
		dtr.setDraw(intParam(request, "draw", 0));
		int pageSize = intParam(request, "length", DEFAULT_PAGE_SIZE);
		pageSize = pageSize > 0 ? pageSize : DEFAULT_PAGE_SIZE;
		dtr.setPageSize(pageSize);
		// start is a row offset, so it becomes a 1-based page: start 25 with length 10 gives 25 /
		// 10 + 1 = 3, the page holding row 25; a negative start counts as 0.
		dtr.setPageNumber(Math.max(intParam(request, "start", 0), 0) / pageSize + 1);
		String column = request.getParameter("order[0][column]");
		if (StringUtil.isValid(column)) {
			String name = request.getParameter("columns[" + column + "][data]");
			// The column index is mapped to that column's data name; when no name is sent, the
			// index text itself is used.
			dtr.setColumn(StringUtil.isValid(name) ? name : column);
		}
		dtr.setOrder("asc".equalsIgnoreCase(request.getParameter("order[0][dir]")) ? Order.ASC : Order.DESC);
		dtr.setSearch(request.getParameter("search[value]"));
		dtr.setType(request.getParameter("type"));
		dtr.setGroupBy(request.getParameter("groupBy"));
		dtr.setParentId(intParam(request, "parentId", 0));
		dtr.setOriginId(intParam(request, "originId", 0));
		dtr.setRootNodeIndex(intParam(request, "rootNodeIndex", 0));
		dtr.setClassNodeIndex(intParam(request, "classNodeIndex", 0));
		dtr.setSkip(intParam(request, "skip", 0));
		dtr.setStackNodeIndex(intParam(request, "stackNodeIndex", 0));
		dtr.setFirstNonNativeFrame(Boolean.parseBoolean(request.getParameter("isFirstNonNativeFrame")));
		dtr.setRootNode(Boolean.parseBoolean(request.getParameter("isRootNode")));
		dtr.setPackageName(request.getParameter("packageName"));
		String idPath = request.getParameter("idPathInResultTree");
		if (StringUtil.isValid(idPath)) {
			List<Integer> ids = new ArrayList<>();
			// Brackets and whitespace are removed first, so "[1, 2,3]" becomes "1,2,3"; empty
			// pieces left by extra commas are skipped below.
			for (String id : idPath.replaceAll("[\\[\\]\\s]", "").split(",")) {
				if (!id.isEmpty()) {
					// A non-numeric piece throws NumberFormatException, which is not caught here.
					ids.add(Integer.valueOf(id));
				}
			}
			dtr.setIdPathInResultTree(ids);
		}
		return dtr;
	}

	private static int intParam(HttpServletRequest request, String name, int defaultValue) {
		String value = request.getParameter(name);
		try {
			return StringUtil.isValid(value) ? Integer.parseInt(value.trim()) : defaultValue;
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
}
