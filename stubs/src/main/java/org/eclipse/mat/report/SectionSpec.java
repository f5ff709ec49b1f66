// Stand-in for the Eclipse Memory Analyzer (MAT) library, which no registry serves (see README "Stand-ins").
package org.eclipse.mat.report;

import java.util.ArrayList;
import java.util.List;

public class SectionSpec extends Spec {
	private final List<Spec> children = new ArrayList<>();

	public SectionSpec(String name) {
		super(name);
	}

	public void add(Spec child) {
		children.add(child);
	}

	public List<Spec> getChildren() {
		return children;
	}
}
