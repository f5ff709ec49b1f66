package com.renvalor.framework.tree;

/**
 * Lets one traversal either build the tree's JSON text or only count its nodes.
 */
public abstract class TreeStringBuilder {

	public abstract TreeStringBuilder append(String text);

	public abstract StringBuilder getStringBuilder();
}
