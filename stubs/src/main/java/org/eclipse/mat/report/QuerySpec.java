// Stand-in for the Eclipse Memory Analyzer (MAT) library, which no registry serves (see README "Stand-ins").
package org.eclipse.mat.report;

import org.eclipse.mat.query.IResult;

public class QuerySpec extends Spec {
	private final IResult result;

	public QuerySpec(String name, IResult result) {
		super(name);
		this.result = result;
	}

	public IResult getResult() {
		return result;
	}
}
