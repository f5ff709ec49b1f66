/*
 * Outcome of a heap-problem check: a problemDetected flag and a list of Problem entries. The flag
 * is set separately, so nothing here keeps it in step with the list.
 */
package com.elnoza.model.heapproblem;

import java.util.List;

public class HeapProblem {
	private boolean problemDetected;
	private List<Problem> leakProblems;

	public boolean isProblemDetected() {
		return problemDetected;
	}

	public void setProblemDetected(boolean problemDetected) {
		this.problemDetected = problemDetected;
	}

	public List<Problem> getLeakProblems() {
		return leakProblems;
	}

	public void setLeakProblems(List<Problem> leakProblems) {
		this.leakProblems = leakProblems;
	}
}
