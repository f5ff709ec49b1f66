package com.renvalor.fastthread.reporter;

import com.renvalor.fastthread.entity.CallTreeLine;
import com.renvalor.fastthread.util.ThreadUtil;
import com.renvalor.framework.tree.Node;

/**
 * A call tree as nested lists, each frame with its thread count. Only MAX_DEPTH levels and the
 * MAX_CHILDREN busiest children of a node are shown.
 */
public class CallTreeHTMLBuilder {

	public static final int MAX_DEPTH = 8;
	public static final int MAX_CHILDREN = 10;

	public static String toCallTreeContent(Node<CallTreeLine> rootNode) {
		if (rootNode == null) return "";
		return new StringBuilder("<ul>").append(node(rootNode, 0)).append("</ul>").toString();
	}

	private static StringBuilder node(Node<CallTreeLine> node, int depth) {
		CallTreeLine line = node.getEntity();
		StringBuilder builder = new StringBuilder("<li>").append(line.getCount()).append(" ")
				.append(ThreadUtil.escapeHtml(line.getStackLine()));
		if (node.getChildNodes() != null && depth < MAX_DEPTH) {
			builder.append("<ul>");
			for (Node<CallTreeLine> child : node.getChildNodes().subList(0, Math.min(MAX_CHILDREN, node.getChildNodes().size()))) {
				builder.append(node(child, depth + 1));
			}
			builder.append("</ul>");
		}
		return builder.append("</li>");
	}
}
