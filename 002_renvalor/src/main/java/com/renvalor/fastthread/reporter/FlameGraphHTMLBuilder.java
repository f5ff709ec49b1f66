/*
 * Turns a tree of call-tree lines into nested JSON-style text, where each node holds its count as
 * value, its stack line with double quotes stripped as name, and a children array.
 * toCallTreeContent starts a depth-first walk in traverseAndGetNodes. Each call opens a node's
 * object and array, the parent's loop closes each child's brace, and the caller appends the root's
 * closing brace. A null root or any exception yields an empty string.
 */
package com.renvalor.fastthread.reporter;

import com.renvalor.fastthread.entity.CallTreeLine;
import com.renvalor.framework.tree.Node;
import com.renvalor.util.ExceptionUtil;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds Flame Graph HTML.
 *
 */
public class FlameGraphHTMLBuilder {

	private static final Logger s_logger = LogManager.getLogger(FlameGraphHTMLBuilder.class);
	public static String HELP_TEXT = "All threads stack trace is combined in to one single flame graph. See <a href=\"https://blog.vendor.example/2018/12/07/benefits-of-a-flame-graph/\" target=\"_blank\"><u>it's benefits</u></a>.";

	public static final int MAX_TRAVERSAL = 1000;

	public static String toCallTreeContent(Node<CallTreeLine> rootNode) {
		try {
			if (rootNode == null) {
				return "";
			}

			StringBuilder builder = new StringBuilder("");

			traverseAndGetNodes(rootNode, builder, -1);
			builder.append("}");  //ending main curly brace

			return builder.toString();
		} catch (Exception e) {
			s_logger.error("Failed to build toCallTreeContent(): " + ExceptionUtil.getDetails(e));
		}

		return "";
	}
	
	 public static <T> int getLast(List<T> list) {
	    	int st = list.size() - 1;
	    	return st;
	    }

	private static <T> boolean traverseAndGetNodes(Node<CallTreeLine> rootNode, StringBuilder builder, int depth) {
		CallTreeLine callTreeLine = rootNode.getEntity();
		
		
		String callTreeString = "\"value\":\"" + callTreeLine.getCount() + '"'
									+ ",\"name\":" + '"' + callTreeLine.getStackLine().replace("\"", "") + '"'
									+ ",";
		// A node with no child list, or one past the depth cap, gets an empty children array.
		// Depth rises by two per level (root 0, child 2, grandchild 4), so the walk stops at about
		// 500 levels.
		if( rootNode.getChildNodes() == null || (++depth) > MAX_TRAVERSAL){
				builder.append( "{" + callTreeString );   
				builder.append("\"children\": [ ]");   
				return Boolean.TRUE;
		}
		
		if( rootNode.getChildNodes() != null ){
			builder.append("{" + callTreeString);
			builder.append("\"children\": [ ");
		} 
			
		for(Node<CallTreeLine> childNode : rootNode.getChildNodes()) {
			depth++;
			
			boolean continueLooping = traverseAndGetNodes(childNode, builder, depth);
			depth--;
			
			builder.append("}");
			
			// A comma follows every child except the one whose position equals the last index.
			int last_child_size = getLast( rootNode.getChildNodes() );
			
			int store = rootNode.getChildNodes().indexOf( childNode );
			
			if( store != last_child_size ){
				builder.append(",");
			}
			
			if( continueLooping == false) {
				break;
			}
		}
		
		if( rootNode.getChildNodes() != null ){
			builder.append("]");
		}
	
		return Boolean.TRUE;
	}
}
