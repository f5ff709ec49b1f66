package com.renvalor.framework.tree;

import java.util.ArrayList;
import java.util.List;

/**
 * One node of a tree. A leaf has null child nodes, not an empty list: the traversers and HTML
 * builders test for null.
 */
public class Node<E> {

	private E entity;
	private List<Node<E>> childNodes;

	public Node(E entity, List<Node<E>> childNodes) {
		this.entity = entity;
		this.childNodes = childNodes;
	}

	public void addChildNode(Node<E> childNode) {
		if (childNodes == null) {
			childNodes = new ArrayList<Node<E>>();
		}
		childNodes.add(childNode);
	}

	public E getEntity() {
		return entity;
	}

	public List<Node<E>> getChildNodes() {
		return childNodes;
	}
}
