// Stand-in for the Eclipse Memory Analyzer (MAT) library, which no registry serves (see README "Stand-ins").
package org.eclipse.mat.query;

import java.util.List;

public interface IResultPie extends IResult {
	List<? extends Slice> getSlices();

	interface Slice {
		String getLabel();

		double getValue();

		String getDescription();

		/** Null for a slice that stands for no single object, such as the remainder. */
		IContextObject getContext();
	}
}
