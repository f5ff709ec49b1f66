// Stand-in for the Eclipse platform runtime used by the Memory Analyzer (MAT) library (see README "Stand-ins").
package org.eclipse.core.runtime.content;

public interface IContentType {
	boolean isKindOf(IContentType other);

	String getName();

	String[] getFileSpecs(int fileSpecType);
}
