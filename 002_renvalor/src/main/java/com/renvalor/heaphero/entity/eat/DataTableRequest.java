package com.renvalor.heaphero.entity.eat;

import com.elnoza.util.entity.Order;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Carries paging, sorting, search and result-tree navigation parameters for one data table
 * request, along with the servlet request it came from. All int fields default to 0 when unset,
 * which cannot be told apart from an explicit 0.
 */
public class DataTableRequest {

	/**
	 * The draw counter that this object is a response to - from the draw parameter
	 * sent as part of the data request.
	 */
	private int draw;

	/**
	 * Page size means maximum results display in a datatable
	 */
	private int pageSize;

	/**
	 * Page number means current page number to display data in a datatable
	 */
	private int pageNumber;

	/**
	 * Sorting order
	 */
	private Order order;

	private String column;

	/**
	 * Global search text
	 */
	private String searchText;

	private String groupBy;

	private int parentId;

	private int originId;

	/**
	 * Current request
	 */
	private HttpServletRequest request;

	/**
	 * Id path in result tree
	 */
	private List<Integer> idPathInResultTree;

	private String type;

	/**
	 * Root Node Index
	 */
	private int rootNodeIndex;

	/**
	 * Class Node Index
	 */
	private int classNodeIndex;

	private int skip;

	/**
	 * Is first found non native frame
	 */
	private boolean isFirstNonNativeFrame;

	/**
	 * Stack Node Index
	 */
	private int stackNodeIndex;

	/**
	 * Is root node in stack node index tree
	 */
	private boolean isRootNode;

	/**
	 * Package name
	 */
	private String packageName;

	/**
	 * @return the draw
	 */
	public int getDraw() {
		return draw;
	}

	/**
	 * @param draw the draw to set
	 */
	public void setDraw(int draw) {
		this.draw = draw;
	}

	/**
	 * @return the pageSize
	 */
	public int getPageSize() {
		return pageSize;
	}

	/**
	 * @param pageSize the pageSize to set
	 */
	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	/**
	 * @return the pageNumber
	 */
	public int getPageNumber() {
		return pageNumber;
	}

	/**
	 * @param pageNumber the pageNumber to set
	 */
	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}

	/**
	 * @return the order
	 */
	public Order getOrder() {
		return order;
	}

	/**
	 * @param order the order to set
	 */
	public void setOrder(Order order) {
		this.order = order;
	}

	/**
	 * @return the column
	 */
	public String getColumn() {
		return column;
	}

	/**
	 * @param column the column to set
	 */
	public void setColumn(String column) {
		this.column = column;
	}

	/**
	 * @return the search
	 */
	public String getSearch() {
		return searchText;
	}

	/**
	 * @param searchText the search text to set
	 */
	public void setSearch(String searchText) {
		this.searchText = searchText;
	}

	/**
	 * @return the groupBy
	 */
	public String getGroupBy() {
		return groupBy;
	}

	/**
	 * @param groupBy the groupBy to set
	 */
	public void setGroupBy(String groupBy) {
		this.groupBy = groupBy;
	}

	/**
	 * @return the parentId
	 */
	public int getParentId() {
		return parentId;
	}

	/**
	 * @param parentId the parentId to set
	 */
	public void setParentId(int parentId) {
		this.parentId = parentId;
	}

	/**
	 * @return the request
	 */
	public HttpServletRequest getRequest() {
		return request;
	}

	/**
	 * @param request the request to set
	 */
	public void setRequest(HttpServletRequest request) {
		this.request = request;
	}

	/**
	 * @return the idPathInResultTree
	 */
	public List<Integer> getIdPathInResultTree() {
		return idPathInResultTree;
	}

	/**
	 * @param idPathInResultTree the idPathInResultTree to set
	 */
	public void setIdPathInResultTree(List<Integer> idPathInResultTree) {
		this.idPathInResultTree = idPathInResultTree;
	}

	/**
	 * @return the type
	 */
	public String getType() {
		return type;
	}

	/**
	 * @param type the type to set
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * @return the rootNodeIndex
	 */
	public int getRootNodeIndex() {
		return rootNodeIndex;
	}

	/**
	 * @param rootNodeIndex the rootNodeIndex to set
	 */
	public void setRootNodeIndex(int rootNodeIndex) {
		this.rootNodeIndex = rootNodeIndex;
	}

	/**
	 * @return the classNodeIndex
	 */
	public int getClassNodeIndex() {
		return classNodeIndex;
	}

	/**
	 * @param classNodeIndex the classNodeIndex to set
	 */
	public void setClassNodeIndex(int classNodeIndex) {
		this.classNodeIndex = classNodeIndex;
	}

	/**
	 * @return the originId
	 */
	public int getOriginId() {
		return originId;
	}

	/**
	 * @param originId the originId to set
	 */
	public void setOriginId(int originId) {
		this.originId = originId;
	}

	/**
	 * @return the skip
	 */
	public int getSkip() {
		return skip;
	}

	/**
	 * @param skip the skip to set
	 */
	public void setSkip(int skip) {
		this.skip = skip;
	}

	/**
	 * @return the isFirstNonNativeFrame
	 */
	public boolean isFirstNonNativeFrame() {
		return isFirstNonNativeFrame;
	}

	/**
	 * @param isFirstNonNativeFrame the isFirstNonNativeFrame to set
	 */
	public void setFirstNonNativeFrame(boolean isFirstNonNativeFrame) {
		this.isFirstNonNativeFrame = isFirstNonNativeFrame;
	}

	/**
	 * @return the stackNodeIndex
	 */
	public int getStackNodeIndex() {
		return stackNodeIndex;
	}

	/**
	 * @param stackNodeIndex the stackNodeIndex to set
	 */
	public void setStackNodeIndex(int stackNodeIndex) {
		this.stackNodeIndex = stackNodeIndex;
	}

	/**
	 * @return the isRootNode
	 */
	public boolean isRootNode() {
		return isRootNode;
	}

	/**
	 * @param isRootNode the isRootNode to set
	 */
	public void setRootNode(boolean isRootNode) {
		this.isRootNode = isRootNode;
	}

	/**
	 * @return the packageName
	 */
	public String getPackageName() {
		return packageName;
	}

	/**
	 * @param packageName the packageName to set
	 */
	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

}
