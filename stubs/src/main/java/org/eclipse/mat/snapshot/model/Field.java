// Stand-in for the Eclipse Memory Analyzer (MAT) library, which no registry serves (see README "Stand-ins").
package org.eclipse.mat.snapshot.model;

public class Field {
	private final String name;
	private final int type;
	private final Object value;

	public Field(String name, int type, Object value) {
		this.name = name;
		this.type = type;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	/** One of the IObject.Type codes. */
	public int getType() {
		return type;
	}

	/** An ObjectReference, a boxed primitive, or null for a null reference. */
	public Object getValue() {
		return value;
	}
}
