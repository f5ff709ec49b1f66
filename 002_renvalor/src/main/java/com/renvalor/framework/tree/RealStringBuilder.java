/*
 * Keeps every appended text in one StringBuilder, and getStringBuilder returns that same builder,
 * not a copy.
 */
package com.renvalor.framework.tree;

public class RealStringBuilder extends TreeStringBuilder {

	private final StringBuilder builder = new StringBuilder();

	@Override
	public TreeStringBuilder append(String text) {
		builder.append(text);
		return this;
	}

	@Override
	public StringBuilder getStringBuilder() {
		return builder;
	}
}
