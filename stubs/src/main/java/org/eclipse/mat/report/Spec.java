// Stand-in for the Eclipse Memory Analyzer (MAT) library, which no registry serves (see README "Stand-ins").
package org.eclipse.mat.report;

import org.eclipse.mat.query.IResult;

public abstract class Spec implements IResult {
	private final String name;

	protected Spec(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
