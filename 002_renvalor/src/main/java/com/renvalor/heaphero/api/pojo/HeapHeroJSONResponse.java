package com.renvalor.heaphero.api.pojo;

import com.renvalor.framework.api.BaseJSONResponse;
import com.renvalor.framework.api.pojo.Problem;

import java.util.List;

/**
 * The heap dump API answer: the heap's size and counts, the classes whose objects take the most
 * memory, and the problems found. A response without totalSize holds no analysis.
 */
public class HeapHeroJSONResponse extends BaseJSONResponse {
	private String totalSize;
	private String totalCount;
	private String classCount;
	private List<ObjectType> largeObjects;
	private List<Problem> problems;

	public String getTotalSize() {
		return totalSize;
	}

	public void setTotalSize(String totalSize) {
		this.totalSize = totalSize;
	}

	public String getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(String totalCount) {
		this.totalCount = totalCount;
	}

	public String getClassCount() {
		return classCount;
	}

	public void setClassCount(String classCount) {
		this.classCount = classCount;
	}

	public List<ObjectType> getLargeObjects() {
		return largeObjects;
	}

	public void setLargeObjects(List<ObjectType> largeObjects) {
		this.largeObjects = largeObjects;
	}

	public List<Problem> getProblems() {
		return problems;
	}

	public void setProblem(List<Problem> problems) {
		this.problems = problems;
	}
}
