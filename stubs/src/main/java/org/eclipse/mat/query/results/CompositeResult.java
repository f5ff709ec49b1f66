// Stand-in for the Eclipse Memory Analyzer (MAT) library, which no registry serves (see README "Stand-ins").
package org.eclipse.mat.query.results;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.mat.query.IResult;

public class CompositeResult implements IResult {
	public static class Entry {
		private final String name;
		private final IResult result;

		public Entry(String name, IResult result) {
			this.name = name;
			this.result = result;
		}

		public String getName() {
			return name;
		}

		public IResult getResult() {
			return result;
		}
	}

	private final List<Entry> entries = new ArrayList<>();

	public void addResult(String name, IResult result) {
		entries.add(new Entry(name, result));
	}

	public List<Entry> getResultEntries() {
		return entries;
	}
}
