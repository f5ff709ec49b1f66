// Stand-in for the Eclipse Memory Analyzer (MAT) library, which no registry serves (see README "Stand-ins").
package org.eclipse.mat.snapshot.model;

import java.util.List;

public interface IInstance extends IObject {
	List<Field> getFields();
}
