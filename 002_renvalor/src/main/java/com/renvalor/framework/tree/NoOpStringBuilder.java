package com.renvalor.framework.tree;

/**
 * Drops the text; used when only the node counts are wanted.
 */
public class NoOpStringBuilder extends TreeStringBuilder {

	@Override
	public TreeStringBuilder append(String text) {
		return this;
	}

	@Override
	public StringBuilder getStringBuilder() {
		return new StringBuilder();
	}
}
